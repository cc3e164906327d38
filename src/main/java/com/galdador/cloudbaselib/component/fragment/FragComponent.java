/*
 * Static helpers that run fragment transactions on an Android support FragmentManager and swap the
 * child views of a RelativeLayout. The public setFragment and setFragmentSafety overloads open a
 * transaction, pass it to setFragmentBase to apply one FRG_* operation, then commit it either
 * normally or allowing state loss. All calls share one static mFocusFragment. Add, replace, every
 * switch call and setTopFragment write it. The replace branch reads it to skip a redundant
 * replace. Remove, show, hide, newFragment and cleanObsoleteFragment never touch it.
 */
package com.galdador.cloudbaselib.component.fragment;

import android.app.Activity;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public final class FragComponent {
	private static final String TAG = "CommFragment";
	/**
	 * The FRG_* codes are consecutive, 1 through 5, and each picks one branch in setFragmentBase;
	 * any other value hits the default branch and only sets the fade transition.
	 */
	public static final int FRG_ADD = 1;
	public static final int FRG_REPLACE = FRG_ADD + 1;
	public static final int FRG_REMOVE = FRG_ADD + 2;
	public static final int FRG_SHOW = FRG_ADD + 3;
	public static final int FRG_HIDE = FRG_ADD + 4;
	/**
	 * This is the fallback tag when a caller gives none, and the fixed tag for newFragment and all
	 * switchFragment variants, so cleanObsoleteFragment can find a fragment placed by those calls.
	 */
	public static final String FRAG_TAG = "com.galdador.cloudbaselib.FRAG_TAG";
	static int instanceCount = 0;

	// Record the current fragment focused by user
	static Fragment mFocusFragment = null;

	/**
	 * Uses commit(), which throws IllegalStateException if the activity has already saved its
	 * state; setFragmentSafety is the variant for code that may run after onSaveInstanceState.
	 */
	public static void setFragment(int resID,
								   Fragment frg,
								   int operation,
								   FragmentActivity frgActivity) {
		FragmentManager fragmentManager = frgActivity
				.getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		setFragmentBase(ft, resID, frg, operation, frgActivity, null);
		ft.commit();
	}

	public static void setFragment(int resID,
								   Fragment frg,
								   int operation,
								   FragmentActivity frgActivity,
								   String fragTag) {
		FragmentManager fragmentManager = frgActivity
				.getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		setFragmentBase(ft, resID, frg, operation, frgActivity, fragTag);
		ft.commit();
	}

	/**
	 * commitAllowingStateLoss does not throw after state is saved, but the change can be lost if
	 * the activity is later restored from that saved state.
	 */
	public static void setFragmentSafety(int resID,
										 Fragment frg,
										 int operation,
										 FragmentActivity frgActivity) {
		FragmentManager fragmentManager = frgActivity
				.getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		setFragmentBase(ft, resID, frg, operation, frgActivity, null);
		ft.commitAllowingStateLoss();
	}

	public static void setFragmentSafety(int resID,
										 Fragment frg,
										 int operation,
										 FragmentActivity frgActivity,
										 String fragTag) {
		FragmentManager fragmentManager = frgActivity
				.getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		setFragmentBase(ft, resID, frg, operation, frgActivity, fragTag);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Only fills ft and never commits it; the caller owns the commit, and a null fragTag becomes
	 * FRAG_TAG.
	 */
	private static void setFragmentBase(FragmentTransaction ft,
										int resID,
										Fragment frg,
										int operation,
										FragmentActivity frgActivity,
										String fragTag) {
		if (fragTag == null) {
			fragTag = FRAG_TAG;
		}
		switch (operation) {
			case FRG_ADD:
				ft.add(resID, frg, fragTag);
				mFocusFragment = frg;
				break;
			case FRG_REPLACE:
				// Compares identity, so replacing with the instance already in focus does nothing
				// while it is added. A different but equal instance is still replaced.
				if (mFocusFragment != frg || !frg.isAdded()) {
					ft.replace(resID, frg, fragTag);
					mFocusFragment = frg;
				}
				break;
			case FRG_REMOVE:
				// The lookup uses the container id that frg reports and only gates the removal;
				// the transaction removes frg itself, whichever fragment f was found.
				Fragment f = frgActivity.getSupportFragmentManager()
						.findFragmentById(frg.getId());
				if (f != null) {
					ft.remove(frg);
				}
				break;
			case FRG_SHOW:
				ft.show(frg);
				break;
			case FRG_HIDE:
				ft.hide(frg);
				break;
			default:
				break;
		}
		// The fade transition is set for every operation, including the default branch where the
		// transaction holds no operation at all.
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	}

	/**
	 * Replaces within the manager that orgFrg belongs to, so orgFrg must be attached, because
	 * getFragmentManager returns null otherwise; mFocusFragment is left unchanged here.
	 */
	public static void newFragment(int resID, Fragment newFrg, Fragment orgFrg) {
		FragmentTransaction ft =
				orgFrg.getFragmentManager().beginTransaction();
		ft.replace(resID, newFrg, FRAG_TAG);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	public static void switchFragment(int resID, FragmentManager fragManager,
									  Fragment switchToFrg, boolean addToStack) {

		// A null fragment or manager only logs and returns, with no transaction and no change of
		// focus.
		if ((switchToFrg == null) || (fragManager == null)) {
			Log.v(TAG, "You should new your new fragment which you want to switch to first");
			return;
		}

		FragmentTransaction ft = fragManager.beginTransaction();
		ft.replace(resID, switchToFrg, FRAG_TAG);
		if (addToStack) {
			// A null entry name means this entry can only be popped by position, through back or
			// popBackStack().
			ft.addToBackStack(null);
		}
		// Focus moves before the commit, and commit only schedules the work, so getTopFragment can
		// return switchToFrg before it is attached.
		mFocusFragment = switchToFrg;
		ft.commit();
	}

	public static void switchFragment(int resID, FragmentManager fragManager,
									  Fragment switchToFrg, boolean addToStack, String title) {
		if ((switchToFrg == null) || (fragManager == null)) {
			Log.v(TAG, "You should new your new fragment which you want to switch to first");
			return;
		}

		FragmentTransaction ft = fragManager.beginTransaction();
		ft.replace(resID, switchToFrg, FRAG_TAG);
		if (addToStack) {
			// The title names the back-stack entry, so popBackStack(title, flags) can return to
			// this point.
			ft.addToBackStack(title);
		}
		mFocusFragment = switchToFrg;
		ft.commit();
	}

	public static void switchFragmentSafety(int resID, FragmentManager fragManager,
											Fragment switchToFrg, boolean addToStack) {

		if ((switchToFrg == null) || (fragManager == null)) {
			Log.v(TAG, "You should new your new fragment which you want to switch to first");
			return;
		}

		FragmentTransaction ft = fragManager.beginTransaction();
		ft.replace(resID, switchToFrg, FRAG_TAG);
		if (addToStack) {
			ft.addToBackStack(null);
		}
		mFocusFragment = switchToFrg;

		// On API 11 and later the commit tolerates saved state; below that, commit() is used and
		// can still throw after onSaveInstanceState.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ft.commitAllowingStateLoss();
		} else {
			ft.commit();
		}
	}

	/**
	 * Adds the inflated layout on top of the container's existing children, removing none of them,
	 * then raises the container above its siblings. Inflating with a null root discards the root's
	 * XML layout params, which is why new params copying the container's width and height are
	 * built.
	 */
	public static void switchTitleLayout(int ori_viewID, int new_layoutID, FragmentActivity activity) {
		RelativeLayout relayout = (RelativeLayout) activity.findViewById(ori_viewID);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(new_layoutID, null);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(relayout.getLayoutParams().width, relayout.getLayoutParams().height);
		relayout.addView(v, lp);
		relayout.bringToFront();
	}

	public static void switchLayout(int ori_viewID, int new_layourID, Activity activity) {

		RelativeLayout rL = (RelativeLayout) activity.findViewById(ori_viewID);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View vv = inflater.inflate(new_layourID, null);
		// Unlike switchTitleLayout, the old children are cleared first, so the new layout replaces
		// the contents instead of covering them.
		rL.removeAllViews();            //remove view
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(rL.getLayoutParams().width, rL.getLayoutParams().height);
		rL.addView(vv, lp);
		rL.bringToFront();
	}

	/**
	 * Does nothing when either argument is null, and does not clear mFocusFragment even if frag is
	 * the focused fragment.
	 */
	public static void removeFragment(FragmentActivity fragmentActivity, Fragment frag) {
		if (fragmentActivity != null && frag != null) {
			FragmentManager fragmentManager = fragmentActivity
					.getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.remove(frag);
			ft.commit();
		}
	}

	/**
	 * Lets callers set the focus for fragments shown by other routes, such as FRG_SHOW, which does
	 * not update it.
	 */
	public static void setTopFragment(Fragment frag) {
		mFocusFragment = frag;
	}

	public static Fragment getTopFragment() {
		return FragComponent.mFocusFragment;
	}

	/**
	 * Clean up fragment that are previously cached
	 */
	public static void cleanObsoleteFragment(FragmentManager manager, FragmentActivity activity) {
		if (manager == null) {
			return;
		}
		Log.e(TAG, "manager.getBackStackEntryCount() = "+manager.getBackStackEntryCount());
		// Each onBackPressed must pop one entry right away, or this loop never ends. activity
		// must be non-null whenever the back stack is not empty.
		while (manager.getBackStackEntryCount() > 0) {
			activity.onBackPressed();
		}
		// After the stack is emptied, removes the fragment still registered under the shared
		// FRAG_TAG; mFocusFragment is not cleared.
		Fragment f2 = manager.findFragmentByTag(FRAG_TAG);
		if (f2 != null) {
			FragmentTransaction ft2 = manager.beginTransaction();
			ft2.remove(f2);
			ft2.commit();
		}
	}
}
