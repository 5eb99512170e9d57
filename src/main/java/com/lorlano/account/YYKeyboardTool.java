/*
 * Keeps a singleton map of an on-screen keypad for D-pad navigation. init walks a container of
 * LinearLayout rows, tags each button with its 1-based position and links it to its neighbours in
 * a four-column grid. mDefView holds the selected key; okKeyUp moves it when an arrow leads to an
 * enabled key and reports the change through the YYKeyCallback, while center presses go to
 * onYYKeyDown and onYYKeyUp. setCallback must run before any key handling, since init and arrow
 * moves call the callback without a null check, and purge empties the state between screens.
 */
package com.lorlano.account;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixnonex.tvpay.IxnoNexCommon;

import java.util.ArrayList;

public class YYKeyboardTool {

	public static enum YYKEYCODES {
		NEXT(11), SURE(12), BACK(13);

		int tag;

		private YYKEYCODES(int tag) {
			this.tag = tag;
		}

	}

	public static enum YYDirection {
		up, down, left, right
	}

	/**
	 * One key's node: its neighbour in each direction (null where there is none) and whether it
	 * may be selected or pressed; keys start enabled.
	 */
	private class YYKEYINFO {
		private View left = null;
		private View right = null;
		private View up = null;
		private View down = null;
		private boolean enable = true;
		private View mCurView = null;
	}

	/**
	 * Shared instance; purge clears its contents but keeps the object.
	 */
	private static YYKeyboardTool tool = null;

	private ArrayList<YYKEYINFO> mList;
	private YYKeyCallback mCallback;
	private View mDefView = null;
	private View mFocusView;
	private View mBindingView;

	private int mKeyCode;

	public YYKeyboardTool() {
		mList = new ArrayList<YYKEYINFO>();
		mCallback = null;

	}

	public static YYKeyboardTool getInstance() {
		if (tool == null) {
			tool = new YYKeyboardTool();
			return tool;
		}
		return tool;
	}

	public static void purge() {
		if (tool != null) {
			tool.mList.clear();
			tool.mDefView = null;
			tool.mCallback = null;
			tool.mBindingView=null;
			tool.mFocusView=null;
			tool.mKeyCode=-1;
		}
	}

	public void setCallback(View view, YYKeyCallback callback) {
		mCallback = callback;
		init(view);
	}

	/**
	 * Flattens each LinearLayout row's children into one list, so tags run 1, 2, 3 and on across
	 * rows. With four columns, index i sits at x = i % 4, y = i / 4: i = 6 (tag 7) gets left tag
	 * 6, right tag 8, up tag 3, down tag 11. Column 3 has no right link, row 0 no up, row 2 points
	 * down to the last key, and row 3 links only up, so i = 12 goes up to tag 9. The first key
	 * becomes the selection.
	 */
	public void init(View view) {
		ArrayList<View> list = new ArrayList<View>();
		int xCount = 4;
		int yCount = 3;

		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {

				ViewGroup row = (ViewGroup) group.getChildAt(i);

				if (row instanceof LinearLayout) {
					for (int j = 0; j < row.getChildCount(); ++j) {
						View child = row.getChildAt(j);
						list.add(child);
					}
				}
			}
			for (int i = 0; i < list.size(); ++i) {
				View child = list.get(i);
				YYKEYINFO info = new YYKEYINFO();
				child.setTag(i + 1);
				if (i == 0) {
					mDefView = child;
				}
				int x = i % xCount;
				int y = i / xCount;
				if (y != yCount) {
					if (x != 0) {
						info.left = list.get(i - 1);
					}
					if (x != 3) {
						info.right = list.get(i + 1);
					}
					if (y != 0) {
						info.up = list.get(i - xCount);
					}
					if (y == 2) {
						info.down = list.get(list.size() - 1);
					} else {
						info.down = list.get(i + xCount);
					}
				} else {
					info.up = list.get(i - xCount);
				}
				info.mCurView = child;
				mList.add(info);
			}
		}
		for (int i = 0; i < list.size(); ++i) {
			View v = list.get(i);
			printOut(v);
		}
		mCallback.onViewSelect(mDefView);
	}

	public void printOut(View v) {
	}

	public void setEnable(View view, boolean isEnable) {
		YYKEYINFO info = getInfo(view);
		if (info != null) {
			info.enable = isEnable;
		}
	}

	/**
	 * Only a center press does work here: it fires onYYKeyDown for the selected key when that key
	 * is enabled.
	 */
	public void okKeyDown(int keyCode) {

		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			YYKEYINFO nowInfo = getInfo(mDefView);

			if (mCallback != null && nowInfo != null && nowInfo.enable) {
				mCallback.onYYKeyDown(mDefView);
			}
		}

		mKeyCode = keyCode;

	}

	/**
	 * Linear search by view identity; returns the first matching node, or null for a view never
	 * registered.
	 */
	public YYKEYINFO getInfo(View view) {
		for (int i = 0; i < mList.size(); ++i) {
			if (mList.get(i).mCurView == view) {
				return mList.get(i);
			}
		}
		return null;
	}

	/**
	 * Returns the node the selected key links to in that direction, enabled or not, or null at a
	 * grid edge.
	 */
	public YYKEYINFO getInfoByDirection(YYDirection direction) {
		YYKEYINFO nowInfo = getInfo(mDefView);

		View nextView = null;

		if (direction == YYDirection.left) {
			nextView = nowInfo.left;
		} else if (direction == YYDirection.right) {
			nextView = nowInfo.right;
		} else if (direction == YYDirection.up) {
			nextView = nowInfo.up;
		} else if (direction == YYDirection.down) {
			nextView = nowInfo.down;
		}

		YYKEYINFO nextInfo = null;
		if (nextView != null) {
			nextInfo = getInfo(nextView);
		}

		return nextInfo;
	}

	/**
	 * Center or Enter fires onYYKeyUp for an enabled selected key, and the four arrows pick a
	 * direction; those five keys play the button sound, and any other key does nothing more.
	 */
	public void okKeyUp(int keyCode) {
		mKeyCode = keyCode;
		YYDirection direction = null;
		boolean needMusic = true;
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			direction = YYDirection.up;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_ENTER) {
			// enter
			YYKEYINFO nowInfo = getInfo(mDefView);
			if (mCallback != null && nowInfo != null && nowInfo.enable) {
				mCallback.onYYKeyUp(mDefView);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			direction = YYDirection.down;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			direction = YYDirection.left;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			direction = YYDirection.right;
		} else {
			needMusic = false;
		}
		if(needMusic){
			IxnoNexCommon.getInstance().playButtonMusic();
		}
		if (direction != null) {
			YYKEYINFO nextInfo = getInfoByDirection(direction);
			int tag=(int)mDefView.getTag();
			// When a view was supplied via changeFocus, moving down from tags 9 to 12 onto a
			// disabled key, or from tag 13, gives input focus to that view and makes mBindingView
			// unfocusable.
			if(mFocusView!=null&&direction==YYDirection.down){
				if(nextInfo!=null&&!nextInfo.enable&&(tag==9||tag==10||tag==11||tag==12)){
					mFocusView.setFocusable(true);
					mFocusView.setFocusableInTouchMode(true);
					mFocusView.requestFocus();
					mBindingView.setFocusable(false);
					mBindingView.setFocusableInTouchMode(false);
				}
				if(tag==13){
					mFocusView.setFocusable(true);
					mFocusView.setFocusableInTouchMode(true);
					mFocusView.requestFocus();
					mBindingView.setFocusable(false);
					mBindingView.setFocusableInTouchMode(false);
				}
			}
			
			// The old key is unselected before the new one is selected, so the callback can
			// restore one image and then highlight the other.
			if (nextInfo != null && nextInfo.enable) {
				mCallback.onViewUnSelect(mDefView);
				mDefView = nextInfo.mCurView;
				mCallback.onViewSelect(mDefView);

			}
		}

	}

	public void changeFocus(View view){
		mFocusView=view;
	}


	public View getmBindingView() {
		return mBindingView;
	}

	public void setmBindingView(View mBindingView) {
		this.mBindingView = mBindingView;
	}

	/**
	 * Unhighlights the selection through the callback, only when both are set; resume does the
	 * reverse.
	 */
	public void pause() {
		if (mCallback != null && mDefView != null) {
			mCallback.onViewUnSelect(mDefView);
		}
	}

	/**
	 * Changes the selection without calling onViewUnSelect or onViewSelect, so callers redraw
	 * images themselves.
	 */
	public void setmDefView(View view) {
		mDefView = view;
		Log.i("tag值为", "" + mDefView.getTag());
	}

	public void resume() {
		if (mCallback != null && mDefView != null) {
			mCallback.onViewSelect(mDefView);
		}
	}

	/**
	 * Links an extra view beside a registered key: the key points to v in the given direction and
	 * v's new, enabled node points back the opposite way; nothing happens when parent was never
	 * registered.
	 */
	public void addExButton(View v, View parent, YYDirection direction) {

		YYKEYINFO info = getInfo(parent);
		if (info != null) {
			YYKEYINFO newInfo = new YYKEYINFO();
			if (direction == YYDirection.up) {
				info.up = v;
				newInfo.down = parent;
			} else if (direction == YYDirection.down) {
				info.down = v;
				newInfo.up = parent;
			} else if (direction == YYDirection.left) {
				info.left = v;
				newInfo.right = parent;
			} else if (direction == YYDirection.right) {
				info.right = v;
				newInfo.left = parent;
			}
			newInfo.mCurView = v;
			mList.add(newInfo);
		}
	}

	/**
	 * Jumps the selection without firing callbacks; a neighbour must exist in that direction.
	 */
	public void move(YYDirection direction) {
		mDefView = getInfoByDirection(direction).mCurView;
	}

	public View getNowView() {
		return mDefView;
	}

}
