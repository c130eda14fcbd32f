/*
 * Cancels the dialog whose button was pressed; the button index and the host are not read.
 */
package com.renrilor.bus;

import android.content.DialogInterface;

//** 취소 버튼 처리 */
class DialogCancelListener implements DialogInterface.OnClickListener {

	final StopSearchMapFragment host;

	DialogCancelListener(StopSearchMapFragment fragment)
	{
		this.host = fragment;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i)
	{
		dialogInterface.cancel();
	}
}
