/*
 * Runs a single-container fragment back stack for subclasses. `list` holds fragment tags in visit
 * order with the visible one last, and `oldFragment` points at the fragment now shown. add either
 * attaches a new fragment under a tag or reshows an existing one, hiding the previous one each
 * time. back, pop, popToClass and popFragment trim `list`, remove fragments from the manager and
 * then show a target through add. onKeyDown sends the back key to exit-on-double-press, to the
 * fragment's onKeyBack, or to back().
 */
package com.solrolin.framework;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivityImpl extends FragmentActivity {
	private boolean isExit = false;
	private BaseFragmentImpl oldFragment;
	public int keyBackClickCount = 0;
	public boolean isPause = false;
	/**
	 * Time in milliseconds of the last back press on the first main page, compared against the
	 * two-second exit window.
	 */
	private long mExitTime;
	/**
	 * Tags in visit order, with the top last; add keeps each tag in it at most once.
	 */
	private List<String> list = new ArrayList<String>();

	/**
	 * Scans the manager's fragments from the end, so the most recently added fragment with a
	 * matching tag wins; returns null when the manager has no fragment list or the tag is null.
	 */
	public Fragment getFragmentByTag(String tag) {
		if (getSupportFragmentManager().getFragments() == null || tag == null)
			return null;

		for (int i = getSupportFragmentManager().getFragments().size() - 1; i >= 0; i--) {
			Fragment fragment = getSupportFragmentManager().getFragments().get(i);
			if (fragment != null && tag.equals(fragment.getTag())) {
				return fragment;
			}
		}
		return null;
	}

	public void add(Class<?> tag, Bundle bundle, String st) {
		// The class must yield a BaseFragmentImpl; when ObjectUtils.createInstance returns null
		// nothing is added.
		BaseFragmentImpl fragment = (BaseFragmentImpl) ObjectUtils.createInstance(tag);
		if (fragment != null) {
			add(fragment, st, bundle);
		}
	}

	public String getPrevious() {
		// Second-to-last tag, the page under the visible one; for [A, B, C] this is B, and with
		// fewer than two tags it is an empty string.
		return (list.size() > 1) ? list.get(list.size() - 2) : "";
	}

	public BaseFragmentImpl getFramentPrevious() {
		return (BaseFragmentImpl) getFragmentByTag(getPrevious());
	}

	public void add(Class<?> tag) {
		add(tag, null, tag.getName());
	}

	public void add(Class<?> tag, Bundle bundle) {
		add(tag, bundle, tag.getName());
	}

	/**
	 * The fragment instance is only attached when no fragment with this tag exists yet; otherwise
	 * the existing one is shown and the instance passed in is discarded.
	 */
	public void add(BaseFragmentImpl fragment, String tag, Bundle bundle) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (bundle != null)
			fragment.setArguments(bundle);

		if (getFragmentByTag(tag) == null) {
			transaction.add(getParentId(), fragment, tag);
			if (oldFragment != null) {
				transaction.hide(oldFragment);
				oldFragment.hide();
			}
			if (!list.contains(tag))
				list.add(tag);
			oldFragment = fragment;
			// commitAllowingStateLoss lets this run after state is saved, at the cost that the
			// change may be lost if the activity is restored. A new fragment gets onShow from its
			// own onCreateView, not here.
			transaction.commitAllowingStateLoss();
		} else {
			if (oldFragment != null) {
				transaction.hide(oldFragment);
				oldFragment.hide();
			}
			transaction.show(getFragmentByTag(tag));
			// From here on `oldFragment` is the reshown fragment, so the bundle below and onShow
			// reach it, not the discarded instance.
			oldFragment = (BaseFragmentImpl) getFragmentByTag(tag);
			transaction.commitAllowingStateLoss();
			if (bundle != null) {
				oldFragment.setArguments(bundle);
			}
			// Moves the tag to the end: [A, B, C] with add(A) becomes [B, C, A].
			if (list.contains(tag)) {
				list.remove(tag);
			}
			list.add(tag);
			oldFragment.onShow();
		}
	}

	/**
	 * Drops the top tag and reshows the one beneath through add, which hides the current fragment
	 * without removing it from the manager. For [A, B, C] the list becomes [A, B] and B is shown.
	 * If B's fragment is missing, only the tag is dropped.
	 */
	public void back() {
		if (list.size() > 1) {
			String old = list.get(list.size() - 2);
			BaseFragmentImpl oldFragment = (BaseFragmentImpl) getFragmentByTag(old);
			list.remove(list.size() - 1);
			if (oldFragment != null) {
				add(oldFragment, old, null);
			}
		}
	}

	public void pop() {
		popFragment(null, null);
	}

	public void pop(Class<?> tagClass) {
		popFragment(tagClass, null);
	}

	/**
	 * Removes the current fragment outright. Clearing `oldFragment` keeps add from hiding a
	 * fragment that was just removed. The new instance is attached only if no fragment tagged with
	 * the class name already exists.
	 */
	public void popToClass(Class<?> tagClass, Bundle bundle) {
		if (list.size() > 1)
			list.remove(list.size() - 1);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.remove(oldFragment);
		transaction.commitAllowingStateLoss();
		oldFragment = null;
		BaseFragmentImpl fragmentImpl = (BaseFragmentImpl) ObjectUtils.createInstance(tagClass);
		add(fragmentImpl, fragmentImpl.getClass().getName(), bundle);
	}

	public void popToPre() {
		// With no previous fragment the class is null, which makes popFragment fall back to the
		// last main page.
		popFragment((getFramentPrevious() == null) ? null : getFramentPrevious().getClass(), null);
	}

	public void pop(Class<?> tagClass, Bundle bundle) {
		popFragment(tagClass, bundle);
	}

	public void popToPreWithList(List<String> tagClassNames) {
		popFragment((getFramentPrevious() == null) ? null : getFramentPrevious().getClass(), null, tagClassNames);
	}

	public void popToPreWithList(Class<?> tagClass, List<String> tagClassNames) {
		popFragment(tagClass, null, tagClassNames);
	}

	public void popToPreWithList(Class<?> tagClass, Bundle bundle, List<String> tagClassNames) {
		popFragment(tagClass, bundle, tagClassNames);
	}

	public void popToPreWithList(Class<?> tagClass, Class<?> tag1Class, Bundle bundle, List<String> tagClassNames) {
		popFragment(tagClass, bundle, tagClassNames, tag1Class);
	}

	private void popFragment(Class<?> tagClass, Bundle bundle, List<String> tags) {
		popFragment(tagClass, bundle, tags, null);
	}

	/**
	 * Finds a target index in `list`, removes every fragment above it and reshows the target or
	 * opens tag1Class. For [M, A, B, C] and pop(A), B and C are removed, `list` becomes [M, A] and
	 * A is shown. If nothing matches and no fragment is a main page, index stays -1 and nothing
	 * changes.
	 */
	private void popFragment(Class<?> tagClass, Bundle bundle, List<String> tags, Class<?> tag1Class) {
		int index = -1;
		if (tagClass == null) {
			// The loop keeps overwriting index, so the last main page in the list is the one
			// chosen.
			for (int i = 0; i < list.size(); i++) {
				BaseFragmentImpl oldFragment = (BaseFragmentImpl) getFragmentByTag(list.get(i));
				if (oldFragment != null && oldFragment.isMainPage()) {
					index = i;
					String s = list.get(i);
				}
			}
		} else {
			String tag = tagClass.getName();
			index = list.indexOf(tag);
			// An unknown class becomes the page to open. With [M, A] and M as main page, pop(X)
			// removes A, leaving [M], and then adds X to give [M, X].
			if (index == -1) {
				tag1Class = tagClass;
				for (int i = 0; i < list.size(); i++) {
					BaseFragmentImpl oldFragment = (BaseFragmentImpl) getFragmentByTag(list.get(i));
					if (oldFragment != null && oldFragment.isMainPage()) {
						index = i;
						String s = list.get(i);
					}
				}
			}
		}
		if (index != -1) {
			List<String> temp = new ArrayList<String>();
			for (int i = index + 1; i < list.size(); i++) {
				temp.add(list.get(i));
			}
			// A tag1Class already above the target is kept in `list` and in the manager, so add
			// reshows it instead of creating a second one.
			if (tag1Class != null)
				if (temp.indexOf(tag1Class.getName()) != -1)
					temp.remove(tag1Class.getName());
			list.removeAll(temp);

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			for (int i = 0; i < temp.size(); i++) {
				Fragment oldFragment = getFragmentByTag(temp.get(i));
				if (oldFragment != null) {
					transaction.remove(oldFragment);
				}
			}
			// The extra tags only lose their fragments here; `list` is trimmed only for entries
			// above the index.
			if (tags != null) {
				for (int i = 0; i < tags.size(); i++) {
					Fragment oldFragment = getFragmentByTag(tags.get(i));
					if (oldFragment != null) {
						transaction.remove(oldFragment);
					}
				}
			}
			transaction.commitAllowingStateLoss();
			// Cleared because the fragment it pointed at may have just been removed, and add would
			// otherwise hide it.
			oldFragment = null;

			if (tag1Class != null) {
				BaseFragmentImpl fragmentImpl = (BaseFragmentImpl) ObjectUtils.createInstance(tag1Class);
				add(fragmentImpl, fragmentImpl.getClass().getName(), bundle);
			} else {
				// `list.get(index)` is unchanged by removeAll, because tags are unique and every
				// removed entry sat after index.
				BaseFragmentImpl fragmentImpl = (BaseFragmentImpl) getFragmentByTag(list.get(index));
				add(fragmentImpl, fragmentImpl.getClass().getName(), bundle);
			}
		}
	}

	private void popFragment(Class<?> tagClass, Bundle bundle) {
		popFragment(tagClass, bundle, null);
	}

	/**
	 * Removes one fragment and its tag but does not change `oldFragment` or show another page.
	 */
	public void removeFragment(Class<?> tagClass) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment oldFragment = getFragmentByTag(tagClass.getName());
		if (oldFragment != null) {
			transaction.remove(oldFragment);
			transaction.commitAllowingStateLoss();
		}
		list.remove(tagClass.getName());
	}

	public void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only when the input method is active is the keyboard dismissed, using the decor view's
		// window token.
		boolean isOpen = imm.isActive();
		if (isOpen) {
			View view = getWindow().peekDecorView();// 隐藏虚拟键盘
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// `getOldFragment` must be a BaseFragment here. On the first main page, a press at
			// 10000 ms with mExitTime 0 shows the toast, and a second press at 11500 ms (1500 ms
			// later) exits.
			if (((BaseFragment) getOldFragment()).isFirstMainPage()) {
				if ((System.currentTimeMillis() - mExitTime) > 2000) {
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
					mExitTime = System.currentTimeMillis();
				} else {
					getBaseApplication().exitApp();
				}
				result = true;
			} else if (list.size() != 1) {
				if (!getOldFragment().onKeyBack()) {
					back();
				}
				result = true;
			}
		}
		return result;
	}

	public FrameworkApplication<?> getBaseApplication() {
		return ((FrameworkApplication<?>) this.getApplication());
	}

	/**
	 * Hides the keyboard only, without calling super, so the activity is not finished from here.
	 */
	@Override
	public void onBackPressed() {
		hideSoftInput();
	}

	public void defaultFinish() {

		super.finish();

	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {

		super.onPause();
		// Only setPause clears this flag; onResume leaves it as it is.
		isPause = true;
	}

	public abstract void getResult(Message msg);

	public abstract boolean errorResult(Message msg);

	public boolean isExit() {
		return isExit;
	}

	public BaseFragmentImpl getOldFragment() {
		return oldFragment;
	}

	public void setOldFragment(BaseFragmentImpl oldFragment) {
		this.oldFragment = oldFragment;
	}

	/**
	 * Id of the container view into which add places every fragment.
	 */
	public abstract int getParentId();

	public int getKeyBackClickCount() {
		return keyBackClickCount;
	}

	public void setKeyBackClickCount(int keyBackClickCount) {
		this.keyBackClickCount = keyBackClickCount;
	}

	public long getmExitTime() {
		return mExitTime;
	}

	public void setmExitTime(long mExitTime) {
		this.mExitTime = mExitTime;
	}

	public boolean isPause() {
		return isPause;
	}

	public void setPause(boolean isPause) {
		this.isPause = isPause;
	}

	public void setExit(boolean isExit) {
		this.isExit = isExit;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
