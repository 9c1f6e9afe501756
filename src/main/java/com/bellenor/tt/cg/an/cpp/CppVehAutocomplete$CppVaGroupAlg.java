/*
 * Native autocomplete algorithm wrapper that also keeps the selected timetables, in the order
 * their pointers went to the native algorithm, so suggestion indexes map back to them.
 */
package com.bellenor.tt.cg.an.cpp;

import com.google.common.collect.ImmutableList;

public class CppVehAutocomplete$CppVaGroupAlg extends CppFuncBase$CppGroupAlg
{
	private ImmutableList<CppTts$CppTt> tts;

	public CppVehAutocomplete$CppVaGroupAlg(long ptr, CppGroups$CppGroup group, CppFuncBase$ICppGroupAlgId algId, CppNatObjects$ICppExplDisposable disposable, ImmutableList<CppTts$CppTt> ttsLight) {
		super(ptr, group, algId, disposable);
		this.tts = ttsLight;
	}
	
	public ImmutableList<CppTts$CppTt> getTts() { return tts; }
	
	@Override
	protected void doDispose() {
		super.doDispose();
		// The list is cleared after base disposal, so getTts returns null afterwards.
		this.tts = null;
	}
}
