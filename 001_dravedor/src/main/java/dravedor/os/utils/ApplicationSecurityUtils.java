/*
 * Decrypts an application file in place by deriving an AES key from the app id, name and version,
 * then writing the plaintext back over the same file.
 */
package dravedor.os.utils;

import com.calvito.exception.ApplicationException;
import com.calvito.tools.util.AESUtils;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;

public abstract class ApplicationSecurityUtils {
    public static void decryptFile(String appId, String appName, String appVersion, File encryptFile) {
        try {
            // The key is the SHA-256 hex of the MD5 hex of "id&name&version", so appId "a", name
            // "b", version "1" hash "a&b&1"; all three must match the values used when the file
            // was encrypted.
            String secretKey = DigestUtils.sha256Hex(DigestUtils.md5Hex(appId + "&" + appName + "&" + appVersion));
            byte[] solutionData = AESUtils.decrypt(FileUtils.readFileToByteArray(encryptFile), secretKey);
            FileUtils.writeByteArrayToFile(encryptFile, solutionData, false);
        } catch (IOException e) {
            throw new ApplicationException(String.format("解密应用文件异常：%s, %s", appId, encryptFile.getName()));
        }
    }
}
