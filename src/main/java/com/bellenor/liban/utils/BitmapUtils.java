/*
 * Fingerprints a bitmap by encoding it losslessly as PNG and taking the MD5 digest of those bytes,
 * wrapped in a LargeHash.
 */
package com.bellenor.liban.utils;

import android.graphics.Bitmap;

import com.bellenor.liban.base.CommonClasses$LargeHash;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

public class BitmapUtils {

    static public CommonClasses$LargeHash createBitmapHash(Bitmap bitmap) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // compress returns false when encoding fails; PNG ignores the quality value of 100.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)) {
                throw new RuntimeException();
            }
            messageDigest.update(byteArrayOutputStream.toByteArray());
            byteArrayOutputStream.close();


            return new CommonClasses$LargeHash(messageDigest.digest());
        }
        catch (Exception e) {
            // Every failure, including a missing MD5 algorithm, is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
