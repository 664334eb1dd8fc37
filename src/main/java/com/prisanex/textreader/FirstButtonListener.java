/*
 * Click handler for the first navigation button; it sends event 5 to the loader's handler.
 */
package com.prisanex.textreader;

import android.view.View;

class FirstButtonListener implements View.OnClickListener {
	final DocumentLoader owner;

	FirstButtonListener( final DocumentLoader owner ) {
		this.owner = owner;
	}

	public void onClick( final View v ) {
		owner.notifyHandler( 5 );
	}
}
