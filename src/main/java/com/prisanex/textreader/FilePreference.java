/*
 * Preference that opens FileBrowserActivity in font mode and returns its result to the settings
 * activity under requestCode. Request 2 starts from monoFontPath and any other request from
 * customFontPath. If that path is empty, it falls back to the other path's folder without
 * preselecting a file. If both paths are empty, it opens homeFolder.
 */
package com.prisanex.textreader;

import android.content.Intent;
import android.preference.Preference;

class FilePreference extends Preference {
	private final SettingsActivity preferenceActivity;
	private final int requestCode;

	public FilePreference( final SettingsActivity activity, final int request ) {
		super( activity );
		preferenceActivity = activity;
		requestCode = request;
	}

	@Override
	protected void onClick() {
		final Intent i = new Intent( preferenceActivity, FileBrowserActivity.class );
		i.putExtra( "font", true );
		String savedPath = preferenceActivity.customFontPath;
		if( requestCode == 2 ) {
			savedPath = preferenceActivity.monoFontPath;
		}
		boolean hasFile = true;
		if( savedPath.length() == 0 ) {
			if( requestCode == 2 ) {
				savedPath = preferenceActivity.customFontPath;
			} else {
				savedPath = preferenceActivity.monoFontPath;
			}
			hasFile = false;
		}
		if( savedPath.length() > 0 ) {
			final String[] parts = savedPath.split( "/" );
			StringBuilder dir = new StringBuilder();
			// The folder is rebuilt from every part except the last, skipping empty parts:
			// /sdcard/fonts/a.ttf gives /sdcard/fonts and file a.ttf, while a bare a.ttf gives /.
			for( int k = 0; k < parts.length - 1; k++ ) {
				if( parts[k].length() != 0 ) {
					dir.append( "/" ).append( parts[k] );
				}
			}
			if( dir.length() == 0 ) {
				dir = new StringBuilder( "/" );
			}
			i.putExtra( "path", dir.toString() );
			if( hasFile && parts.length > 0 ) {
				i.putExtra( "file", parts[parts.length - 1] );
			}
		} else {
			i.putExtra( "path", preferenceActivity.homeFolder );
		}
		preferenceActivity.startActivityForResult( i, requestCode );
	}
}
