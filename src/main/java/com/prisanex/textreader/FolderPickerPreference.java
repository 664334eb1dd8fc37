/*
 * Opens FileBrowserActivity in folder mode at the activity's home folder and hands the result back
 * to the activity under request code 3.
 */
package com.prisanex.textreader;

import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;

class FolderPickerPreference extends Preference {
    private final SettingsActivity activity;

    public FolderPickerPreference( SettingsActivity activity ){
        super( activity );
        this.activity = activity;
    }

    @Override
    protected void onClick(){
        Intent intent = new Intent( activity, FileBrowserActivity.class);
        intent.putExtra( "folder", true );
        String path = activity.homeFolder;
        // An empty homeFolder falls back to the external storage root.
        if ( path.length() == 0 ){
            path = Environment.getExternalStorageDirectory().getPath();
        }
        intent.putExtra( "path", path );
        activity.startActivityForResult( intent, 3 );
    }

}
