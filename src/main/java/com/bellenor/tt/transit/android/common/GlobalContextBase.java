/*
 * Layer between GlobalContext and GlobalContextBaseCommon that owns the products database and
 * builds request params for the version-check and TI web calls. setCvResult copies products info
 * from a valid version-check result into ProductsDb, which is created lazily on first use.
 * createTiParam picks the param class from isEzrideSeparateApps, which subclasses define.
 */
package com.bellenor.tt.transit.android.common;

import android.content.Context;

import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.transit.android.db.ProductsDb;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase$ICgwsCvParam;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase$ICgwsCvResult;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrBase$CgwsEzCvParam;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrBase$CgwsEzCvResult;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrBase$ICgwsEzTiParam;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrMainApp$CgwsEzmTiParam;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrSeparateApps$CgwsEzTiParam;
import com.google.common.collect.ImmutableList;

public abstract class GlobalContextBase extends GlobalContextBaseCommon
{
	private static final String TAG = GlobalContextBase.class.getSimpleName();

	private ProductsDb productsDb;
	
	/**
	 * Only forwards to the common base; GlobalContext.init calls this before its own setup.
	 */
	static void init(GlobalContextBase instance)
	{
		GlobalContextBaseCommon.init(instance);
	}
	///////////////////////////////////////////////////////////////////////////
	public static GlobalContextBase get()
	{
		return (GlobalContextBase)GlobalContextBaseCommon.get();
	}
	
	protected GlobalContextBase(Context context)
	{
		super(context);
		
		// Adds ProductsDb.obj to the list that decides whether a db write asks for a Google
		// backup.
		addDbFileNameToList("ProductsDb.obj");
	}
	///////////////////////////////////////////////////////////////////////////
	public synchronized ProductsDb getProductsDb()
	{
		// Lazy creation under the object lock, the same pattern as the getters in GlobalContext.
		if(productsDb == null)
		{
			LogUtils.d(TAG, "Before creating ProductsDb");
			productsDb = new ProductsDb(this);
			LogUtils.d(TAG, "After creating ProductsDb");
		}

		return productsDb;
	}
	///////////////////////////////////////////////////////////////////////////
	public CgwsCheckVersionsBase$ICgwsCvParam createCvParam(ImmutableList<String> idents, String installId)
	{
		return new CgwsEzrBase$CgwsEzCvParam(idents, installId);
	}
	///////////////////////////////////////////////////////////////////////////
	public void setCvResult(CgwsCheckVersionsBase$ICgwsCvResult cv)
	{
		// An invalid result leaves the stored products info untouched; a valid result must be a
		// CgwsEzCvResult, otherwise the cast throws ClassCastException.
		if(cv.isValidResult())
		{
			getProductsDb().setProductsInfo(((CgwsEzrBase$CgwsEzCvResult)cv).getProductsInfo());
		}
	}
	///////////////////////////////////////////////////////////////////////////
	public CgwsEzrBase$ICgwsEzTiParam createTiParam()
	{
		// True selects the separate-apps param, false selects the main-app param.
		return (isEzrideSeparateApps() ? new CgwsEzrSeparateApps$CgwsEzTiParam() : new CgwsEzrMainApp$CgwsEzmTiParam());
	}
	///////////////////////////////////////////////////////////////////////////
	public boolean isEzride()
	{
		// Always true at this level.
		return true;
	}

	public abstract boolean isEzrideSeparateApps();
}
