/*
 * Hosts one fragment chosen at runtime. Its class name and argument bundle come from the
 * EXTRA_FRAGMENT_NAME and EXTRA_FRAGMENT_DATA extras, and it is instantiated by reflection and
 * added to the content view under its simple class name. Activity results and permission results
 * go to the first fragment whose user-visible hint is set. Back presses go to mFragment first,
 * which may consume them. finish turns off the closing transition.
 */
package com.sybenex.android.mop;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.sybenex.android.mop.utils.LogUtils;

import java.util.List;

public class NcActivity extends FragmentActivity {
	private static final String TAG = NcActivity.class.getSimpleName();

	public static final String EXTRA_FRAGMENT_NAME = "extra_fragment_name";
	public static final String EXTRA_FRAGMENT_DATA = "extra_fragment_data";

	/**
	 * The fragment that onBackPressed asks first; showContent sets it and addFragment may swap in
	 * an existing instance.
	 */
	private Fragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		LogUtils.i(TAG, "onCreate");

		Intent intent = getIntent();
		if (intent != null) {
			showContent(intent);
		}
	}

	private void showContent(Intent intent) {
		String fragmentName = intent.getStringExtra(EXTRA_FRAGMENT_NAME);
		// With no fragment name the activity shows nothing.
		if (TextUtils.isEmpty(fragmentName)) {
			return;
		}

		try {
			// The class needs a public no-argument constructor. Lookup, instantiation and access
			// failures are only logged, which leaves the activity without content.
			BaseNcFragment fragment = (BaseNcFragment) Class.forName(fragmentName).newInstance();
			// addFragment replaces it with the fragment already there when it skips the add, so
			// onBackPressed talks to the attached instance.
			mFragment = fragment;

			Bundle arguments = intent.getBundleExtra(EXTRA_FRAGMENT_DATA);
			// Arguments are optional; without them the fragment gets none.
			if (arguments != null) {
				fragment.setArguments(arguments);
			}
			addFragment(fragment);
		} catch (InstantiationException e) {
			LogUtils.e(TAG, "InstantiationException : ", e);
		} catch (IllegalAccessException e) {
			LogUtils.e(TAG, "IllegalAccessException : ", e);
		} catch (ClassNotFoundException e) {
			LogUtils.e(TAG, "ClassNotFoundException : ", e);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogUtils.i(TAG, "onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtils.i(TAG, "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtils.i(TAG, "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		LogUtils.i(TAG, "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtils.i(TAG, "onDestroy");
	}

	@Override
	public void finish() {
		super.finish();
		// Passing 0 for both animations removes the closing transition.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The result is passed only to the fragment found by getVisibleFragment; if there is none,
		// it is dropped.
		Fragment visibleFragment = getVisibleFragment();
		if (visibleFragment != null) {
			visibleFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		Fragment visibleFragment = getVisibleFragment();
		if (visibleFragment != null) {
			visibleFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	private void addFragment(@NonNull Fragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();

		// The tag is the simple class name. If a fragment with that tag already exists, such as
		// one restored after recreation, the new instance is not added and the existing one is kept.
		Fragment f = fragmentManager.findFragmentByTag(fragment.getClass().getSimpleName());
		LogUtils.w(TAG, "addFragment : " + fragmentManager.getFragments() + " / current : " + f);
		if (f == null) {
			// The fragment is added without a back stack entry, so a back press falls through to
			// super.onBackPressed rather than popping it.
			fragmentManager.beginTransaction().add(android.R.id.content, fragment, fragment.getClass().getSimpleName())
					.disallowAddToBackStack().commit();
		} else {
			mFragment = f;
		}
	}

	private void replaceFragment(@NonNull Fragment fragment, @Nullable String tag) {
		FragmentManager fragmentManager = getSupportFragmentManager();

		// Unlike addFragment, this replaces the content and records a back stack entry under the
		// given tag.
		fragmentManager.beginTransaction().replace(android.R.id.content, fragment, fragment.getClass().getSimpleName())
				.addToBackStack(tag).commit();
	}

	private BaseNcFragment getVisibleFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		List<Fragment> fragments = fragmentManager.getFragments();
		for (Fragment fragment : fragments) {
			// The first non-null fragment with the user-visible hint set wins. That hint defaults
			// to true, so this is usually the first fragment in the list.
			if (fragment != null && fragment.getUserVisibleHint()) {
				return ((BaseNcFragment) fragment);
			}
		}
		return null;
	}

	public Fragment getFragment() {
		return mFragment;
	}

	@Override
	public void onBackPressed() {
		// A fragment that returns true consumes the back press and the activity stays open.
		if(getFragment() instanceof BaseNcFragment && ((BaseNcFragment)getFragment()).onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}
}
