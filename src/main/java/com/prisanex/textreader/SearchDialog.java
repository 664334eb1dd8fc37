/*
 * Dialog where the user enters search text and options for the reader. populate must run before
 * applySearch, because it stores the settings that applySearch writes. populate fills field ai
 * with the current searchText, puts the cursor at its end and clears box aj. The constructor
 * inflates layout ae over a transparent window that closes on back or on a touch outside it.
 * resizeToActivity sets the content width to 90% of the display width.
 */
package com.prisanex.textreader;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

class SearchDialog extends Dialog {
	private final ReaderActivity context;
	private final View contentView;
	private ReaderSettings settings;

	public SearchDialog( final ReaderActivity context ) {
		super( context, R.style.ab );
		this.context = context;
		contentView = View.inflate( context, R.layout.ae, null );
		final Window window = getWindow();
		if( window != null ) {
			window.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
		}
		setContentView( contentView );
		setCancelable( true );
		setCanceledOnTouchOutside( true );
	}

	/**
	 * Blank input leaves the dialog open and settings unchanged. Box ak sets matchCase, the
	 * case-sensitive flag. Box aj chooses a search from the start.
	 */
	public void applySearch() {
		final String bk = ( (TextView)findViewById( R.id.ai ) ).getText().toString();
		if( !DialogUtils.isBlank( bk ) ) {
			settings.searchText = bk;
			final CheckBox cb1 = findViewById( R.id.ak );
			settings.matchCase = cb1.isChecked();
			final CheckBox cb2 = findViewById( R.id.aj );
			// The search itself is started through the activity, passing the from-start choice.
			context.calculateCharOffset( cb2.isChecked() );
			dismiss();
		}
	}

	public void resizeToActivity( final Activity activity ) {
		try {
			final DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics( dm );
			final ViewGroup.LayoutParams lay = contentView.getLayoutParams();
			// A 1080-pixel-wide display gives 972 pixels; any failure, such as missing layout
			// params, leaves the size unchanged.
			lay.width = (int)( dm.widthPixels * 0.9 );
			contentView.setLayoutParams( lay );
			contentView.forceLayout();
		}
		catch( Exception ignored ) {
		}
	}

	public void populate( final ReaderSettings settings ) {
		this.settings = settings;
		final EditText eb = findViewById( R.id.ai );
		final int len = settings.searchText.length();
		eb.setText( settings.searchText );
		eb.setSelection( len );
		final CheckBox cb = findViewById( R.id.aj );
		cb.setChecked( false );
	}
}
