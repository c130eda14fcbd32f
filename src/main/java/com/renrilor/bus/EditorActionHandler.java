package com.renrilor.bus;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

//** 키보드 입력 처리 */
class EditorActionHandler implements TextView.OnEditorActionListener {

	final StopSearchMapFragment host;

	EditorActionHandler(StopSearchMapFragment fragment)
	{
		this.host = fragment;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent)
	{
		//검색 요청
		boolean flag = ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE)
				|| (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER));
		// The two IME actions are checked first, so keyEvent is read only when neither matched;
		// other IME actions may come with no keyEvent.
		// Returning true keeps the default action from running.
		if (flag)
		{
			this.host.performSearch();
			return true;
		}
		return false;
	}
}
