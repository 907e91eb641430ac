/*
 * Decodes a Base64 value and decrypts the bytes with RASUtil, using the rule's third field as the
 * private key.
 */
package com.alreren.eventkit.kit.mask.masker;

import com.alreren.eventkit.common.exception.ServiceException;
import com.alreren.eventkit.kit.utils.RASUtil;

import org.apache.commons.codec.binary.Base64;

/**
 * 内置RAS解密
 */
public class DecryptMasker implements Masker{

    @Override
    public Object mask(Object origin, String... parameters) {
        // A rule without a third field reaches here with an empty array and throws.
        if (parameters != null && parameters.length > 0){
            String priKey = parameters[0];
            byte[] decrypt;
            try {
                byte[] bytes = Base64.decodeBase64(origin.toString());
                decrypt = RASUtil.decrypt(priKey, bytes);
            } catch (Exception e) {
                throw new ServiceException("RAS decrypt fail, err:"+e.getMessage());
            }
            // Bytes are decoded with the platform default charset, not UTF-8.
            return new String(decrypt);
        }
        throw new ServiceException("ConfigDecryptionMasker no privateKey");
    }

    @Override
    public String name() {
        return "decryptMasker";
    }
}
