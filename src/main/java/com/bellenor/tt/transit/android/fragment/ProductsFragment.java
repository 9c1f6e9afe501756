/*
 * Lists purchasable products and a license text, both read from the products database, and
 * rebuilds that list whenever the database reports a change. A "TASK_EZ_TI" task fetches license
 * and product info; its result, handled in onTaskCompleted, writes license dates to the license
 * database and product info to the products database, and those writes reach the screen through
 * the change receiver. A license change of type 1 starts the task again with an after-purchase
 * flag and tells an optional listener before and after the reload. Both receivers are registered
 * in onStart and unregistered in onStop, so updates are only applied while the fragment is
 * started.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bellenor.liban.dialog.SimpleDialogs;
import com.bellenor.liban.fragment.BaseFragment;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces$ITaskResult;
import com.bellenor.liban.task.TaskInterfaces$ITaskResultListener;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.liban.view.LoadingView;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.cg.an.cpp.CppUtils$CppDateTimeUtils;
import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.billing.BillingFragment;
import com.bellenor.tt.transit.android.common.EzrContext;
import com.bellenor.tt.transit.android.db.LicenseDb;
import com.bellenor.tt.transit.android.db.ProductsDb;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrBase$CgwsEzProduct;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrBase$CgwsEzProductsInfo;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrBase$CgwsEzTt;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrBase$ICgwsEzTiParam;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrBase$ICgwsEzTiResult;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;

import org.joda.time.DateMidnight;

public class ProductsFragment extends BaseFragment implements TaskInterfaces$ITaskResultListener  {
	public static final String FRAGMENT_TAG = ProductsFragment.class.getName();
	
	private EzrContext gct;
	private SimpleDialogs simpleDialogs;
	private TaskHandler taskHandler;

	private LoadingView loadingView;
	private ViewGroup root;
	private TextView textLicense;
	
	/**
	 * Read from the BUNDLE_MODE argument; it picks which products-dialog text refreshGui shows,
	 * with 0 to 4 mapped to states and any other value falling back to the normal state.
	 */
	private int mode;
	
	/**
	 * Mode and the refresh flag go into the argument bundle rather than fields, so they are still
	 * readable in onActivityCreated after the fragment is recreated.
	 */
	public static ProductsFragment newInstance(int mode, boolean dontRefreshTiOnCreate)
	{
		ProductsFragment f = new ProductsFragment();
		Bundle args = new Bundle();
		args.putInt("BUNDLE_MODE", mode);
		args.putBoolean("BUNDLE_DONT_REFRESH_TI_ON_CREATE", dontRefreshTiOnCreate);
		f.setArguments(args);
		return f;
	}
	
	private final ProductsDb.OnProductsDbChangedReceiver onProductsDbChangedReceiver = new ProductsDb.OnProductsDbChangedReceiver() {
		@Override
		public void onProductsDbChanged() {
			// The screen follows the database rather than task results directly, so any writer of
			// products info causes a rebuild here.
			refreshGui();
		}
	};
	
	private final LicenseDb.OnLicenseDbChangedReceiver onLicenseDbChangedReceiver = new LicenseDb.OnLicenseDbChangedReceiver()
	{
		@Override
		public void onLicenseDbChanged(int licenseUpdateType) {
			// Only update type 1 starts a reload; every other type is ignored.
			if (licenseUpdateType == 1) {
				// Load ti again after purchase
				beforeReloadTiAfterPurchase();
				
				// The flag travels with the task and comes back in onTaskCompleted, where it
				// triggers afterReloadTiAfterPurchase on success and forces the error dialog on
				// failure.
				Bundle bundle = new Bundle();
				bundle.putBoolean("BUNDLE_AFTER_PURCHASE", true);
				taskHandler.executeTask("TASK_EZ_TI", gct.createTiParam(), bundle, true);
				
				// Reset products info to default
				gct.getProductsDb().setProductsInfo(CgwsEzrBase$CgwsEzProductsInfo.DEFAULT);
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.products_fragment, container, false);
		
		loadingView = (LoadingView) v.findViewById(R.id.loading_view);
		root = (ViewGroup) v.findViewById(R.id.root);
		textLicense = (TextView) v.findViewById(R.id.text_license);
		
		textLicense.setText("");
		textLicense.setMovementMethod(LinkMovementMethod.getInstance());
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		gct = EzrContext.get(getActivity());
		BaseViewModel viewModel = BaseViewModel.loadFor(this);
		simpleDialogs = viewModel.getSimpleDialogs();
		taskHandler = viewModel.getTaskHandler();
		
		mode = getArguments().getInt("BUNDLE_MODE");
		
		((BillingFragment.IBillingFragmentActivity)getActivity()).getBillingFragment();
		
		// Refresh ti unless disabled by arguments or already running
		if (!getArguments().getBoolean("BUNDLE_DONT_REFRESH_TI_ON_CREATE") && !taskHandler.containsTask("TASK_EZ_TI"))
		{
			CgwsEzrBase$ICgwsEzTiParam tiParam = gct.createTiParam();
			// With a null bundle, success skips the after-purchase callback and failure shows the
			// error only if products info is still DEFAULT.
			taskHandler.executeTask("TASK_EZ_TI", tiParam, null, true);
		}
		
		// A null saved state means a first creation, so the analytics event is not sent again when
		// the fragment is recreated.
		if (savedInstanceState == null) gct.getAnalytics().sendEvent("Products", "OnShow", "Mode:" + mode, 0L);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		onProductsDbChangedReceiver.register(getActivity(), true);
		onLicenseDbChangedReceiver.register(getActivity());
	}
	
	@Override
	public void onStop() {
		super.onStop();
		onProductsDbChangedReceiver.unregister(getActivity());
		onLicenseDbChangedReceiver.unregister(getActivity());
	}
	
	@Override
	public void onTaskCompleted(String tag, TaskInterfaces$ITaskResult result, Bundle bundle) {
		// Only TASK_EZ_TI is handled; any other tag throws.
		if (tag.equals("TASK_EZ_TI")) {
			CgwsEzrBase$ICgwsEzTiResult tr = (CgwsEzrBase$ICgwsEzTiResult)result;
			if (tr.isValidResult())
			{
				// One license end date is applied to every timetable from the result, so three
				// timetables A, B and C all map to the same date.
				DateMidnight licenseTo = CppUtils$CppDateTimeUtils.getDateFromCpp(tr.getLicenseTo());
				
				HashMap<String, DateMidnight> ttToLicenseTo = new HashMap<String, DateMidnight>();
				for (CgwsEzrBase$CgwsEzTt tt : tr.generateAllEzTts()) ttToLicenseTo.put(tt.getIdent(), licenseTo);
				
				gct.getLicenseDb().setLicensesTo(ttToLicenseTo, true, ImmutableList.of());
				
				gct.getProductsDb().setProductsInfo(tr.getProductsInfo());
				
				if (bundle != null && bundle.getBoolean("BUNDLE_AFTER_PURCHASE")) {
					afterReloadTiAfterPurchase(tr);
				}
			}
			else 
			{
				// A failed result ends in an error dialog and exit only when there is nothing to
				// show (info still DEFAULT) or the reload follows a purchase; otherwise the
				// previously stored products stay on screen and the failure is silent.
				if (EqualsUtils.equalsCheckNull(gct.getProductsDb().getProductsInfo(), CgwsEzrBase$CgwsEzProductsInfo.DEFAULT)
						|| (bundle != null && bundle.getBoolean("BUNDLE_AFTER_PURCHASE")))
				{
					simpleDialogs.showErrorMsgAndExit(TextUtils.concat(getString(R.string.product_fragment_refresh_ti_failed), "\n\n", tr.getError().getMsg(gct)));
				}
			}
		}
		else throw new RuntimeException("Not implemented");
	}
	
	/**
	 * Rebuilds the screen from the stored products info, showing either the loading view or the
	 * license text plus one clickable row per product.
	 */
	private void refreshGui() {
		CgwsEzrBase$CgwsEzProductsInfo pi = gct.getProductsDb().getProductsInfo();
		LogUtils.d(ProductsFragment.class.getSimpleName(), "info " + (!EqualsUtils.equalsCheckNull(pi, CgwsEzrBase$CgwsEzProductsInfo.DEFAULT) ? "!=" : "==") + " DEFAULT");
		
		// The loading view is shown only while info equals DEFAULT and the task is still in the
		// handler; DEFAULT with no task pending falls through and renders DEFAULT's own text and
		// products.
		if (EqualsUtils.equalsCheckNull(pi, CgwsEzrBase$CgwsEzProductsInfo.DEFAULT) && taskHandler.containsTask("TASK_EZ_TI")) { loadingView.setVisibility(View.VISIBLE); root.setVisibility(View.GONE); }
		else {
			loadingView.setVisibility(View.GONE);
			root.setVisibility(View.VISIBLE);

			String licenseStr;
			// With separate apps the plain license text is used whatever the mode; otherwise the
			// mode selects the dialog state.
			if (gct.isEzrideSeparateApps()) licenseStr = pi.getTextLicense();
			else
			{
				switch (mode) {
				case 0: licenseStr = pi.getProductsDialog().getStateNormal().getText(); break;
				case 1: licenseStr = pi.getProductsDialog().getStateAfterLicenseExpired().getText(); break;
				case 2: licenseStr = pi.getProductsDialog().getStateLockedFeature().getText(); break;
				case 3: licenseStr = pi.getProductsDialog().getStateSearchingJourneys().getText(); break;
				case 4: licenseStr = pi.getProductsDialog().getStateNotifCard().getText(); break;
				default:
					LogUtils.e(ProductsFragment.class.getSimpleName(), "Unknown start mode: " + mode);
					licenseStr = pi.getProductsDialog().getStateNormal().getText();
					break;
				}
			}
			
			// Before the rows are rebuilt, every child of root after the first is removed, so
			// repeated refreshes replace rows instead of stacking them.
			textLicense.setText(CustomHtml.fromHtmlWithCustomSpans(gct.getAndroidContext(), licenseStr));
			
			while (root.getChildCount() > 1) root.removeViewAt(root.getChildCount() - 1);
			final LayoutInflater inflater = LayoutInflater.from(root.getContext());
			// Each product adds a divider and then its row, and a closing divider follows the last
			// row; two products give divider, row, divider, row, divider after root's first child.
			for (final CgwsEzrBase$CgwsEzProduct product : pi.getProducts()) {
				addDivider();
				
				View v = inflater.inflate(R.layout.product_row, root, false);
				
				((TextView)v.findViewById(R.id.text)).setText(CustomHtml.fromHtmlWithCustomSpans(gct.getAndroidContext(), product.getName()));
				((TextView)v.findViewById(R.id.text2)).setVisibility(View.GONE);
				((Button)v.findViewById(R.id.button)).setText(CustomHtml.fromHtmlWithCustomSpans(gct.getAndroidContext(), product.getBtnText()));

				// Tapping a row logs the mode and product id, then starts the purchase flow with
				// the product's id and payload through the activity's billing fragment.
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gct.getAnalytics().sendEvent("Products", "OnTap:ListItem", "Mode:" + mode + "|" + product.getId(), 0L);
						((BillingFragment.IBillingFragmentActivity)getActivity()).getBillingFragment().launchPurchaseFlowOrShowError(product.getId(), product.getPayload());
					}
				});
				
				root.addView(v);
			}
			if (pi.getProducts().size() > 0) addDivider();
		}
	}
	
	/**
	 * Adds a full-width line whose height is the dp0_5 dimension, coloured with the secondary
	 * colour.
	 */
	private void addDivider() {
		View v = new View(getActivity());
		v.setBackgroundResource(R.color.secondary_normal);
		root.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.dp0_5));
	}

	/**
	 * Runs before the after-purchase task is started; it does nothing when no listener is found.
	 */
	protected void beforeReloadTiAfterPurchase() {
		IProductsFragmentListener l = getListenerIfAny();
		if (l != null) l.beforeReloadTiAfterPurchase();
	}
	
	/**
	 * Called only from a successful after-purchase result, after the new licenses and products
	 * info have been stored.
	 */
	protected void afterReloadTiAfterPurchase(CgwsEzrBase$ICgwsEzTiResult tiResult) {
		IProductsFragmentListener l = getListenerIfAny();
		if (l != null) l.afterReloadTiAfterPurchase(tiResult);
	}
	
	/**
	 * Checks the target fragment, then the parent fragment, then the activity, and returns the
	 * first that implements the interface, or null if none does.
	 */
	private IProductsFragmentListener getListenerIfAny()
	{
		if (getTargetFragment() instanceof IProductsFragmentListener) {
			return (IProductsFragmentListener)getTargetFragment();
		}
		else if (getParentFragment() instanceof IProductsFragmentListener) {
			return (IProductsFragmentListener)getParentFragment();
		}
		else if (getActivity() instanceof IProductsFragmentListener) {
			return (IProductsFragmentListener)getActivity();
		}
		else return null;
	}
	
	/**
	 * Lets a host react around the reload that follows a license change of type 1.
	 */
	public interface IProductsFragmentListener {
		void beforeReloadTiAfterPurchase();
		void afterReloadTiAfterPurchase(CgwsEzrBase$ICgwsEzTiResult tr);
	}
}
