/*
 * Reads the text of a native multi-language string in one language, giving null when that language
 * has no string, and frees the multi-language string only if canDispose is set.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.tt.cg.an.wrp.WrpCommon$WrpMString;

public class CppUtils$CppMStringUtils
{
	public static String getFromCpp(long mStringPtr, int langId, boolean canDispose)
	{
		long strPtr = WrpCommon$WrpMString.getStringInLangCS(mStringPtr, langId);
		String result = (strPtr == 0 ? null : CppUtils$CppStringUtils.getFromCpp(strPtr, false));
		if (canDispose) WrpCommon$WrpMString.dispose(mStringPtr);
		return result;
	}
}
