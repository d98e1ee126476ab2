/*
 * Turns QR-card text into Base64 ciphertext and back with a fixed key compiled into the class, so
 * cards encrypted by one install decrypt in another. Both directions build a fresh Cipher through
 * cipher, and Decrypt throws if the text is not Base64 or was not made with the same key.
 */
package com.solnodor.chengxinchat.apputils;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 二维码名片内容的编码：AES（ECB，PKCS5填充）加密后再Base64；Decrypt是Encrypt的逆过程。
 */
public class AESUtils
{
	private final static Charset UTF8 = Charset.forName("UTF-8");

	// 16字节的AES-128密钥
	private final static byte[] KEY = "ChengXinQRCard16".getBytes(UTF8);

	public static String Encrypt(String content) throws Exception
	{
		// NO_WRAP keeps the Base64 output on a single line with no line breaks.
		return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(content.getBytes(UTF8)), Base64.NO_WRAP);
	}

	public static String Decrypt(String encrypted) throws Exception
	{
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), UTF8);
	}

	/**
	 * A new Cipher per call, since a Cipher instance holds state between init and doFinal.
	 */
	private static Cipher cipher(int mode) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY, "AES"));
		return cipher;
	}
}
