package com.prisanex.textreader;

import android.view.View;

class ButtonPairListener implements View.OnClickListener {
	final InactiveFontDialog secondCallback;
	final InactiveFontDialog firstCallback;

	ButtonPairListener( final InactiveFontDialog first, final InactiveFontDialog second ) {
		firstCallback = first;
		secondCallback = second;
	}

	/**
	 * firstCallback is stored, but only secondCallback and its target reach openMenu.
	 */
	public void onClick( final View v ) {
		DialogUtils.openMenu( secondCallback, secondCallback.context );
	}
}
