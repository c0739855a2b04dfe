/*
 * Loads RSA keys from Base64 text and decrypts data with a public key using RSA/ECB/PKCS1Padding.
 * The two load methods decode Base64 into X.509 or PKCS#8 key specs and turn the main failures
 * into plain Exceptions with Chinese messages. decryptByPublicKey rebuilds the key from raw bytes
 * on every call, while decryptWithRSA takes a loaded PublicKey and Base64 ciphertext. A key from
 * loadPublicKey(Public_Key) can be passed straight to decryptWithRSA.
 */
package com.ellano.wecharge.utils;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA密钥加载与解密
 */
public class RsaUtils {
  /**
   * Algorithm name given to every KeyFactory lookup.
   */
  private static String RSA = "RSA";

  // ----------------------------------------------------------------------------------------------
  //                                    对外提供的方法
  // ----------------------------------------------------------------------------------------------

  public static final String Public_Key =
          "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDdWOyXxFi+pM41qQzczutMTj+R\n" +
                  "FxsdFHUUARK3Pu1ePaiIWtNgJM6SLZjI0BUlhXeigDpPm1YivvgUoT49eMMVCHIC\n" +
                  "4Z2oMCxG2ZLv9o2PMA4Q6prLRJOtcOocCkZIFoXV+ygCRNe9Yvfz5VcfO9W9stMb\n" +
                  "oWYvWjEnNs8y2mMj2QIDAQAB";

  /**
   * Mode and padding shared by both decrypt methods; doFinal checks and strips the PKCS#1 v1.5
   * padding and throws BadPaddingException when it does not match.
   */
  public static final String ECB_PKCS1_PADDING = "RSA/ECB/PKCS1Padding";

  /**
   * 加载公钥
   *
   * @param publicKeyStr 公钥数据字符串
   * @return 公钥
   * @throws Exception 加载公钥时产生的异常
   */
  public static PublicKey loadPublicKey(String publicKeyStr) throws Exception {
    try {
      // The decoded bytes must be an X.509 SubjectPublicKeyInfo structure, otherwise
      // generatePublic throws InvalidKeySpecException, which is reported as an illegal key.
      byte[] buffer = Base64.decode(publicKeyStr, Base64.DEFAULT);
      KeyFactory keyFactory = KeyFactory.getInstance(RSA);
      //通过x509进行编码
      X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
      //公钥对象
      return keyFactory.generatePublic(keySpec);
    } catch (NoSuchAlgorithmException e) {
      // Each caught type is rethrown as a plain Exception whose message names the cause; the
      // original exception is not attached.
      throw new Exception("无此算法");
    } catch (InvalidKeySpecException e) {
      throw new Exception("公钥非法");
    } catch (NullPointerException e) {
      throw new Exception("公钥数据为空");
    }
  }

  /**
   * 加载私钥
   *
   * @param privateKeyStr 私钥数据字符串
   * @return 私钥
   * @throws Exception 加载私钥时产生的异常
   */
  public static PrivateKey loadPrivateKey(String privateKeyStr) throws Exception {
    try {
      byte[] buffer = Base64.decode(privateKeyStr, Base64.DEFAULT);
      // The bytes must be PKCS#8 encoded; a key in another encoding fails with
      // InvalidKeySpecException.
      PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(buffer);
      KeyFactory keyFactory = KeyFactory.getInstance(RSA);
      return keyFactory.generatePrivate(keySpec);
    } catch (NoSuchAlgorithmException e) {
      throw new Exception("无此算法");
    } catch (InvalidKeySpecException e) {
      throw new Exception("私钥非法");
    } catch (NullPointerException e) {
      throw new Exception("私钥数据为空");
    }
  }

  /**
   * 用公钥解密字节数据
   */
  public static byte[] decryptByPublicKey(byte[] encryptedData, byte[] publicKey) throws InvalidKeyException,
          NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    // publicKey here is raw X.509 bytes, not Base64 text; the key and a new Cipher are built on
    // every call.
    X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey);
    KeyFactory keyFactory = KeyFactory.getInstance(RSA);
    PublicKey keyPublic = keyFactory.generatePublic(x509KeySpec);
    Cipher cipher = Cipher.getInstance(ECB_PKCS1_PADDING);
    cipher.init(Cipher.DECRYPT_MODE, keyPublic);


    // doFinal handles a single RSA block: input longer than the modulus, for example over 256
    // bytes for a 2048-bit key, throws IllegalBlockSizeException.
    return cipher.doFinal(encryptedData);
  }


  public static String decryptWithRSA(String content, PublicKey key) throws InvalidKeyException,
          NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    if (key == null) {
      // A null key is rejected here with an explicit message, before cipher.init.
      throw new NullPointerException("decrypt PublicKey is null !");
    }
    Cipher cipher = Cipher.getInstance(ECB_PKCS1_PADDING);
    cipher.init(Cipher.DECRYPT_MODE, key);
    // content is Base64 ciphertext; it is decoded after the cipher is set up, so a bad key fails
    // before the input is looked at.
    byte[] encryptedBytes = Base64.decode(content, Base64.DEFAULT);
    byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
    // The plaintext bytes are decoded with the platform default charset.
    return new String(decryptedBytes);
  }
}
