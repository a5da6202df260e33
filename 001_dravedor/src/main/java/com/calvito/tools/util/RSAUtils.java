/*
 * Creates 2048-bit RSA key pairs as Base64 strings, encrypts with a private key and decrypts with
 * the matching public key, and signs and verifies data with SHA1WithRSA. The String overloads
 * Base64-decode their keys and data and convert text as UTF-8, then call the byte[] overloads;
 * ciphertext and signatures come back Base64-encoded. In encrypt and decrypt, checked crypto
 * exceptions are wrapped: algorithm and key problems become IllegalArgumentException, and
 * block-size or padding problems become RuntimeException. sign and verify declare and throw theirs
 * directly. The "PUBLIC_KEY" and "PRIVATE_KEY" strings from generateKeyPair are the key format
 * that every other method expects.
 */
package com.calvito.tools.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;

/**
 * Java RSA加密工具类。
 *
 */
public final class RSAUtils {

    //加密算法RSA
    private static final String KEY_ALGORITHM = "RSA";
    //签名算法
    private static final String SIGNATURE_ALGORITHM = "SHA1WithRSA";

    //密钥长度
    private static final int KEY_SIZE = 2048;

    /**
     * 获取密钥对
     *
     * @return map密钥对
     */
    public static Map<String, String> generateKeyPair() {
        // A null seed leaves the SecureRandom seeded only by its own source.
        return generateKeyPair(null);
    }

    /**
     * 获取密钥对
     *
     * @param seed 随机数种子
     * @return map密钥对
     */
    public static Map<String, String> generateKeyPair(String seed) {
        // Each call builds a new generator, so concurrent calls share no generator state.
        try {
            KeyPairGenerator keygen = KeyPairGenerator.getInstance(KEY_ALGORITHM);
            SecureRandom secureRandom = new SecureRandom();
            //种子只补充随机数据源，不决定密钥对
            if (seed != null) {
                secureRandom.setSeed(seed.getBytes());
            } else {
                keygen.initialize(KEY_SIZE);
            }
            //利用上面的随机数据源初始化此密钥对生成器
            keygen.initialize(KEY_SIZE, secureRandom);
            //产生密钥对[要保存，否则不能解密]
            KeyPair keyPair = keygen.genKeyPair();
            //得到公钥
            PublicKey publicKey = keyPair.getPublic();
            //得到私钥
            PrivateKey privateKey = keyPair.getPrivate();

            // Capacity 2 matches the two entries stored.
            Map<String, String> map = new HashMap<>(2);
            // RSA getEncoded gives X.509 bytes for the public key and PKCS#8 bytes for the private
            // key. These are the formats that decrypt and verify, and encrypt and sign, parse.
            map.put("PUBLIC_KEY", Base64.encodeBase64String(publicKey.getEncoded()));
            map.put("PRIVATE_KEY", Base64.encodeBase64String(privateKey.getEncoded()));
            return map;
        } catch (NoSuchAlgorithmException e) {
            // Wrapped as an unchecked exception so callers need no throws clause.
            throw new IllegalArgumentException(String.format("无效的算法：%s", KEY_ALGORITHM), e);
        }
    }

    /**
     * 私钥加密
     *
     * @param source     源数据
     * @param privateKey 私钥(BASE64编码)
     * @return 加密后的字符串
     */
    public static String encrypt(String source, String privateKey) {
        try {
            byte[] privateKeyBytes = Base64.decodeBase64(privateKey);
            // The text is turned into UTF-8 bytes. With the JDK's default "RSA" transformation
            // (PKCS#1 v1.5 padding), a 2048-bit key takes at most 256 - 11 = 245 input bytes;
            // longer input fails as a RuntimeException.
            byte[] encryptData = encrypt(source.getBytes("UTF-8"), privateKeyBytes);
            // A 2048-bit key yields 256 ciphertext bytes, which encode to 344 Base64 characters.
            return Base64.encodeBase64String(encryptData);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("无效的编码方式", e);
        }
    }

    /**
     * 私钥加密
     *
     * @param source     源数据
     * @param privateKey 私钥(PKCS#8编码字节)
     * @return 加密后的字节数组
     */
    public static byte[] encrypt(byte[] source, byte[] privateKey) {
        try {
            //将私钥字节转成PrivateKey实例
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            PrivateKey privateKeyObj = keyFactory.generatePrivate(keySpec);

            //执行加密动作
            Cipher cipher = Cipher.getInstance(KEY_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, privateKeyObj);
            byte[] cipherData = cipher.doFinal(source);
            return cipherData;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new IllegalArgumentException(String.format("无效的加密算法：%s", KEY_ALGORITHM), e);
        } catch (InvalidKeySpecException | InvalidKeyException e) {
            // Malformed key bytes and keys unusable for RSA both surface as
            // IllegalArgumentException.
            throw new IllegalArgumentException(String.format("无效的%s秘钥", KEY_ALGORITHM), e);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            // Input longer than the padding allows shows up here as IllegalBlockSizeException.
            throw new RuntimeException(String.format("%s加密异常", KEY_ALGORITHM), e);
        }
    }

    /**
     * 公钥解密
     *
     * @param encryptData 待解密字符串
     * @param publicKey   公钥（BASE64编码）
     * @return 解密后的字符串
     */
    public static String decrypt(String encryptData, String publicKey) {
        try {
            byte[] publicKeyBytes = Base64.decodeBase64(publicKey);
            // The data must be the Base64 text that encrypt(String, String) produced.
            byte[] dataBytes = Base64.decodeBase64(encryptData);
            byte[] decrypt = decrypt(dataBytes, publicKeyBytes);
            // Decodes as UTF-8 to mirror the encoding used in encrypt(String, String).
            return new String(decrypt, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("无效的编码方式", e);
        }
    }

    /**
     * 公钥解密
     *
     * @param encryptData 待解密数据
     * @param publicKey   公钥（X.509编码字节）
     * @return 解密后的字节数组
     */
    public static byte[] decrypt(byte[] encryptData, byte[] publicKey) {
        try {
            //将公钥字节转成PublicKey实例
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            PublicKey publicKeyObj = keyFactory.generatePublic(keySpec);

            //执行解密动作
            Cipher cipher = Cipher.getInstance(KEY_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, publicKeyObj);
            // A public key that does not match the encrypting private key typically fails padding
            // checks and throws BadPaddingException.
            byte[] cipherData = cipher.doFinal(encryptData);
            return cipherData;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new IllegalArgumentException(String.format("无效的加密算法：%s", KEY_ALGORITHM), e);
        } catch (InvalidKeySpecException | InvalidKeyException e) {
            throw new IllegalArgumentException(String.format("无效的%s秘钥", KEY_ALGORITHM), e);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            // A key mismatch or corrupted ciphertext surfaces here as a RuntimeException.
            throw new RuntimeException(String.format("%s解密异常", KEY_ALGORITHM), e);
        }
    }

    /**
     * 用私钥对信息生成数字签名
     *
     * @param data       待签名数据
     * @param privateKey 私钥(BASE64编码)
     * @return 返回Base64编码的签名数据
     * @throws Exception 签名异常
     */
    public static String sign(byte[] data, String privateKey) throws Exception {
        // Expects the Base64 PKCS#8 string in the same format as PRIVATE_KEY.
        byte[] keyBytes = Base64.decodeBase64(privateKey);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory factory = KeyFactory.getInstance(KEY_ALGORITHM);
        PrivateKey priKey = factory.generatePrivate(keySpec);

        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(priKey);
        // The whole array is hashed in a single update, so the signature covers every byte of
        // data.
        signature.update(data);

        // With a 2048-bit key the signature is 256 bytes before Base64 encoding.
        byte[] sign = signature.sign();
        return Base64.encodeBase64String(sign);
    }

    /**
     * 校验数字签名
     *
     * @param data      待校验数据
     * @param publicKey 公钥(BASE64编码)
     * @param sign      数字签名
     * @return true-校验成功，false-校验失败
     * @throws Exception 数字签名校验异常
     */
    public static boolean verify(byte[] data, String publicKey, String sign) throws Exception {
        // Expects the Base64 X.509 string in the same format as PUBLIC_KEY.
        byte[] keyBytes = Base64.decodeBase64(publicKey);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        PublicKey pubKey = keyFactory.generatePublic(keySpec);

        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initVerify(pubKey);
        signature.update(data);

        // Returns false when data or key do not match the signature. A signature of the wrong
        // length or encoding can throw SignatureException instead.
        return signature.verify(Base64.decodeBase64(sign));

    }

    /**
     * Runs a round trip with a seeded key pair: it encrypts "Hello" with the private key and
     * decrypts it with the public key, then signs and verifies the same text.
     */
    public static void main(String[] args) throws Exception {
        String seed = "1234567890qwertyuioplkjhgfdsazxcvbnmASDFGHJKL";

        Map<String, String> keyPair = generateKeyPair(seed);
        String publicKey = keyPair.get("PUBLIC_KEY");
        String privateKey= keyPair.get("PRIVATE_KEY");
        System.out.println("PUBLIC_KEY：" + publicKey);
        System.out.println("PRIVATE_KEY：" + privateKey);

        //加密数据
        String data = "Hello";
        String encrypt = encrypt(data, privateKey);
        System.out.println("密文：" + encrypt);
        String decrypt = decrypt(encrypt, publicKey);
        System.out.println("明文：" + decrypt);

        // getBytes() uses the platform charset, which gives the same bytes as UTF-8 for ASCII text
        // such as "Hello".
        String sign = sign(data.getBytes(), privateKey);
        System.out.println(sign);
        // Prints true when the signature was made by the private half of this same key pair.
        System.out.println(verify(data.getBytes(), publicKey, sign));
    }
}
