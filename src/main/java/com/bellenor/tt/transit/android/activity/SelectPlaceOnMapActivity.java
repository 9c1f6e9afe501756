/*
 * Hosts a single place-picking map fragment, passing it the parameter that callers put into the
 * intent under the fragment's own tag. The result is preset to RESULT_CANCELED, so leaving without
 * another result being set reports cancellation.
 */
package com.bellenor.tt.transit.android.activity;

import static com.bellenor.tt.transit.android.fragment.SelectPlaceOnMapFragment.FRAGMENT_TAG;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bellenor.tt.ezride.pittsburgh.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivityWithDrawer;
import com.bellenor.tt.transit.android.fragment.SelectPlaceOnMapFragment;
import com.bellenor.tt.transit.android.fragment.SelectPlaceOnMapFragment.SelectPlaceOnMapFragmentParam;

public class SelectPlaceOnMapActivity extends BaseActivityWithDrawer {	
	public static Intent createIntent(Context context, SelectPlaceOnMapFragmentParam fragmentParam) {
		final Intent intent = new Intent(context, SelectPlaceOnMapActivity.class);
		// The fragment tag doubles as the extra key, and onCreate reads the parameter back with
		// the same key.
		intent.putExtra(FRAGMENT_TAG, fragmentParam);
		return intent;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_content_frame);
		
		getWindow().setBackgroundDrawable(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        setResult(RESULT_CANCELED);

        FragmentManager fm = getSupportFragmentManager();
		SelectPlaceOnMapFragment fragment = (SelectPlaceOnMapFragment)fm.findFragmentByTag(FRAGMENT_TAG);
		
		// A fragment already restored after recreation is kept, so the intent parameter is only
		// applied on the first creation.
		if (fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, SelectPlaceOnMapFragment.newInstance(this, (SelectPlaceOnMapFragmentParam)getIntent().getParcelableExtra(FRAGMENT_TAG)), FRAGMENT_TAG);
			ft.commit();
		}
	}

	@Override
	public String getOptTrackScreenName() {
		return null;
	}
}
