/*
 * Click handler for the second navigation button; it sends event 6 to the loader's handler.
 */
package com.prisanex.textreader;

import android.view.View;

class SecondButtonListener implements View.OnClickListener {
	final DocumentLoader owner;

	SecondButtonListener( final DocumentLoader owner ) {
		this.owner = owner;
	}

	public void onClick( final View v ) {
		owner.notifyHandler( 6 );
	}
}
