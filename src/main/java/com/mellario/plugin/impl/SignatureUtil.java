/*
 * Checks that a plugin APK is signed with the same certificate as the host app. init reads the
 * host's signature once into the static currentAppSign. verifySignature later compares that value
 * with the hex string getApkSignInfo builds from the plugin archive's entry certificates, so init
 * must run first when Constants.VERIFY_SIGNATURE is set. Every failure during verification ends as
 * a RuntimeException naming the plugin path.
 */
package com.mellario.plugin.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.mellario.plugin.api.IFeatureRegistry;
import com.mellario.plugin.api.util.Constants;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 该类用于检测插件的签名与宿主APK签名是否一致，若不一致则拒绝加载
 *
 */
public class SignatureUtil {

	private static final String TAG = SignatureUtil.class.getName();

	/** 当前app的签名，用来验证插件的签名 */
	private static String currentAppSign = null;

	// 以char[]形式读取一段Byte[]
	private static char[] toChars(byte[] bb) {
		// Each byte becomes two lowercase hex digits, high nibble first, so the output is twice
		// the input length.
		int length = bb.length;
		char[] out = new char[length * 2];
		for (int i = 0; i < length; i++) {
			byte x = bb[i];
			// The mask after the shift drops sign-extended bits: byte 0xF0 (-16) shifts to -1,
			// masks to 15 and gives 'f', while byte 0x3A gives '3' then 'a'.
			int bi0 = (x >> 4) & 0xf;
			int c0 = (bi0 >= 10) ? (bi0 + 'a' - 10) : (bi0 + '0');
			out[i * 2] = (char) c0;
			int bi1 = x & 0xf;
			int c1 = (bi1 >= 10) ? (bi1 + 'a' - 10) : (bi1 + '0');
			out[i * 2 + 1] = (char) c1;
		}
		return out;
	}

	/**
	 * 获取apk的签名信息，返回 签名的16进制形式
	 * 
	 * @param apkPath
	 * @return 签名串
	 */
	public static String getApkSignInfo(String apkPath) {
		String result = null;
		// One buffer is reused for every entry, so reading the archive does not allocate a buffer
		// per file.
		byte[] readBuffer = new byte[8192];
		Certificate[] localCertificates = null;
		java.util.jar.JarFile jarFile = null;
		try {
			jarFile = new JarFile(apkPath);
			Enumeration<?> entries = jarFile.entries();
			// 遍历包内所有文件 META-INF下除外
			while (entries.hasMoreElements()) {
				java.util.jar.JarEntry je = (java.util.jar.JarEntry) entries
						.nextElement();
				// Entries under META-INF hold the signature files themselves and are skipped, as
				// are directories.
				if (je.isDirectory() || je.getName().startsWith("META-INF/")) {
					continue;
				}
				// 保存当前文件的总签名信息（包含公钥。证书等）
				java.security.cert.Certificate[] certificates = loadCertificates(
						jarFile, je, readBuffer);
				// An unsigned entry fails the check, wherever it lies in the archive.
				if (null == certificates) {
					jarFile.close();
					return result;
				}
				// 比较每个签名信息是否一样
				if (null == localCertificates) {
					// The first checked entry's certificates become the reference that every later
					// entry is compared against.
					localCertificates = certificates;
				} else {
					for (int i = 0; i < localCertificates.length; i++) {
						boolean find = false;

						for (int j = 0; j < certificates.length; j++) {
							if (localCertificates[i] != null
									&& localCertificates[i]
											.equals(certificates[j])) {
								find = true;
								break;
							}
						}
						// Returns null as soon as a reference certificate is missing from this
						// entry or the counts differ, so all entries must carry the same
						// certificate set.
						if (!find || localCertificates.length != certificates.length) {
							jarFile.close();
							return result;
						}
					}
				}

			}
			jarFile.close();
			// 采用第一个签名信息
			java.security.cert.Certificate certificate = localCertificates[0];
			// Only the first certificate's encoded bytes form the returned hex string.
			byte[] encoded = certificate.getEncoded();
			char[] hexSignatures = toChars(encoded);
			result = new String(hexSignatures);
		} catch (Exception e) {
			Log.e(TAG, "获取插件签名出错！信息为" + e);
			try {
				if (jarFile != null) {
					jarFile.close();
				}
			} catch (IOException ignored) {
			}
		}
		return result;

	}

	// 获取当前app的签名
	private static void getCurrentAppSign(Context context) {
		String packageName = context.getPackageName();
		if(Constants.DEBUG)
			Log.i(TAG, "当前APP的包名为" + packageName);
		// Reads the host's own signature by looking up its own package name through the package
		// manager.
		currentAppSign = readByPackageName(context, packageName);
		if(Constants.DEBUG)
			Log.d(TAG, "当前APP的包的签名为：" + currentAppSign);
	}

	/**
	 * 初始化该工具类
	 * 
	 * @param register
	 *            特性注册器
	 */
	public static void init(IFeatureRegistry register) {
		Context context = (Context) register
				.queryFeature("androidContext");
		// When signature checking is off, the static stays null, so verifySignature would fail for
		// every plugin.
		if (Constants.VERIFY_SIGNATURE) {
			getCurrentAppSign(context);
		}
	}

	private static java.security.cert.Certificate[] loadCertificates(
			JarFile jarFile, JarEntry je, byte[] readBuffer)
			throws IOException {
		// We must read the stream for the JarEntry to retrieve
		// its certificates.
		InputStream is = new BufferedInputStream(jarFile.getInputStream(je));
		// A JarEntry only reports its certificates after its stream has been read to the end,
		// which is why the data is read and discarded.
		try {
			while (is.read(readBuffer, 0, readBuffer.length) != -1) {
				// not using
			}
		} finally {
			is.close();
		}
		return je != null ? je.getCertificates() : null;
	}

	/**
	 * 根据指定的包名，获得apk的签名
	 * 
	 * @param context
	 *            上下文
	 * @param packagename
	 *            包名
	 * @return 签名串
	 */
	public static String readByPackageName(Context context, String packagename) {
		PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;

		try {
			pi = pm.getPackageInfo(packagename, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {

			Log.e(TAG, "获取当前APP签名异常:" + e);
		}

		// Returns the first signature in the character string form produced by toCharsString.
		return pi.signatures[0].toCharsString();
	}

	/**
	 * 验证指定插件包的签名与当前的app签名是否一致
	 * 
	 * @param apkPath
	 *            插件的apk路径
	 */
	public static void verifySignature(String apkPath) {
		try {
			if (null == currentAppSign) {
				throw new RuntimeException("获取当前APP的签名失败");
			}
			String signApk = getApkSignInfo(apkPath);
			if (null == signApk) {
				throw new RuntimeException(String.format("无法获取插件的签名。%s", apkPath));
			} else if (!currentAppSign.equals(signApk)) {

				throw new RuntimeException(String.format("%s 的签名%s和APP的签名%s不符", apkPath,
						signApk, currentAppSign));
			} else {
				if(Constants.DEBUG)
					Log.d(TAG,
						String.format("签名验证成功！对应的apk为: %s", apkPath));
			}
		} catch (Exception e) {
			// This also catches the RuntimeExceptions thrown above, so callers see one message
			// with the path rather than the specific mismatch or read failure.
			throw new RuntimeException("验证apk的签名异常，停止启动apk.路径为:" + apkPath);
		}
	}
}
