/*
 * Click handler for the third navigation button; it sends event 7 to the loader's handler.
 */
package com.prisanex.textreader;

import android.view.View;

class ThirdButtonListener implements View.OnClickListener {
	final DocumentLoader owner;

	ThirdButtonListener( final DocumentLoader owner ) {
		this.owner = owner;
	}

	public void onClick( final View v ) {
		owner.notifyHandler( 7 );
	}
}
