/*
 * Removes a fragment from a support FragmentManager, found either by tag or by container id; a
 * null manager or a missing fragment makes the call do nothing.
 */
package com.cytario.prontoforms.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class FragmentUtils {

	public static void remove(FragmentManager fm, String fragmentTag) {
		if (fm != null) {
			Fragment fragment = fm.findFragmentByTag(fragmentTag);
			if (fragment != null) {
				fm.beginTransaction().remove(fragment).commit();
			}
		}
	}

	public static void remove(FragmentManager fm, int fragmentResId) {
		if (fm != null) {
			Fragment fragment = fm.findFragmentById(fragmentResId);
			if (fragment != null) {
				// Unlike the tag variant, this removal is allowed after the host's state was
				// saved, where commit() would throw.
				fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
			}
		}
	}
}
