/*
 * Moves UTF-8 text between native strings and Java strings. getFromCpp copies the native bytes
 * into an array sized by the native length and decodes them. create encodes a Java string and
 * wraps the new native string as an object that must be disposed.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpString;

import java.io.UnsupportedEncodingException;

public class CppUtils$CppStringUtils
{
	public static String getFromCpp(long stringPtr, boolean canDispose)
	{
		byte[] utf8Bytes = new byte[WrpCommon$WrpString.getStringLength(stringPtr)];
		WrpCommon$WrpString.getString(stringPtr, utf8Bytes);
		String result;
		try {
            result = new String(utf8Bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException();
        }
		// The native string is freed only after its bytes have been copied and decoded.
		if (canDispose) WrpCommon$WrpString.dispose(stringPtr);
		return result;
	}
	
	public static CppNatObjects$CppNatObj create(String s)
	{
		byte[] bytes;
		try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException();
        }
		return CppNatObjects$CppNatObjImpl.createMustDispose(WrpCommon$WrpString.create(bytes, bytes.length),
			new CppNatObjects$ICppExplDisposable() {public void dispose(long ptr) {WrpCommon$WrpString.dispose(ptr);}});
	}
}
