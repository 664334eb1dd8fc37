/*
 * Lets the user walk the folder tree and either open a file in the reader or, when started with
 * the "font" or "folder" extra, pick a file or folder and hand its path back as "res_path". Each
 * folder opens as a new instance of this activity, started for result with the folder in "path"
 * and the folder it came from in "prev". A RESULT_OK coming back from a child also finishes the
 * parent, so one choice closes the whole chain. The list adapter starts empty and is filled by a
 * FileListLoader on a background thread. After a permission grant, loadDirectory refills it on the
 * UI thread.
 */
package com.prisanex.textreader;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileBrowserActivity
	extends android.app.ListActivity
{
	/**
	 * Picker modes read from the starting intent's "font" and "folder" extras; they decide the
	 * menu entries and what tapping a file returns.
	 */
	FileEntry selectedItem;
	int listPosition;
	String path = null,
		   previousPath = null,
		   fileName = null;
	boolean isHistory = false;
	boolean isFontPicker = false;
	boolean isFolderPicker = false;
	FileListAdapter adapter;
	AlertDialog.Builder dialogBuilder;
	List files;
	int historyCount;

    final List loadHistory() {
        SharedPreferences history = getSharedPreferences("history", MODE_PRIVATE);
        String list = history.getString("list", "");
    	List result = new ArrayList();
    	DialogUtils.parseList(list, result, false);
    	return result;
    }
    
    /**
     * Returns the entries of the folder in path, sorted with EntryComparator, and puts a ".."
     * entry first unless path is the root.
     */
    final List loadDirectory() {
    	File dir = null;
		// A missing folder leaves dir null, so the listing is empty and only the ".." entry is
		// returned.
		try {
			File nwDir = new File(path);
			try {
				if (nwDir.exists())
					dir = nwDir;
			} catch (Exception e) {
				dir = nwDir;
			}
		} catch (Exception e) {}
    	File files[];
    	if (dir != null) {
    		files = dir.listFiles();
    	} else {
    		files = new File[0];
    	}
    	List result = new ArrayList();
    	// The parent is every non-empty segment but the last: "/sdcard/books" splits into "",
    	// "sdcard", "books", giving "/sdcard"; "/sdcard" leaves nothing and falls back to "/".
    	if (path.compareTo("/") != 0) {
    		// entry leading to the parent folder
    		String[] pathSegments = path.split("/");
    		StringBuilder parent = new StringBuilder();
    		for (int i = 0; i < pathSegments.length - 1; ++i) {
    			if (pathSegments[i].length() == 0) continue;
    			parent.append('/');
    			parent.append(pathSegments[i]);
    		}
    		if (parent.length() == 0)
    			parent.append('/');
    		FileEntry entry = new FileEntry("..", parent.toString());
    		entry.parent = true;
    		result.add(entry);
    	}
    	try {
	    	for (File f : files) {
	    		FileEntry entry = new FileEntry(f.getName(), f.getAbsolutePath());
	    		// Only plain files get a size; folders keep whatever FileEntry sets by default.
	    		if (!f.isDirectory()) {
	    			entry.setSize(f.length());
	    		}
	    		result.add(entry);
	    	}
    	} catch (Exception e) {
    	}
    		Collections.sort(result, new EntryComparator());
    	return result;
    }
    
	@Override
	public void onActivityResult(
		final int requestCode,
		final int resultCode,
		final Intent data)
	{
		// Request code 1 carries a book path to open; this activity then closes without handling
		// the result further.
		if (requestCode == 1) {
			String book_path = null;
			try {
				if (data != null)
				{
					Bundle extras = data.getExtras();
					if (extras != null)
						book_path = (String)extras.get("path");
				}
			} catch (Exception e) {}
			if (book_path != null) {
				DialogUtils.openBook(this, book_path);
				finish();
			}
		}
		// Any OK result from a child also ends this level. In picker mode the child's "res_path"
		// is first passed on to the caller.
		if (resultCode ==  RESULT_OK) {
			if (isFontPicker || isFolderPicker) {
				String res_path = null;
				try {
					if (data != null)
					{
						Bundle extras = data.getExtras();
						if (extras != null) {
							res_path = (String)extras.get("res_path");
						}
					}
				} catch (Exception e) {}
				
				if (res_path != null) {
					Intent intent = new Intent();
					intent.putExtra("res_path", res_path);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
			setResult(RESULT_OK);
			finish();
		}
	}
	
    public void onCreate(Bundle icicle) {
        // The custom title feature has to be requested before super.onCreate, or the window
        // rejects it.
        getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(icicle);
        
        files = new ArrayList();
    	adapter = new FileListAdapter(this, R.layout.ac, files);
        
        setListAdapter(adapter);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.af);
        // The title bar's R.id.am view is hidden in this activity.
        findViewById(R.id.am).setVisibility(View.GONE);
        Bundle extras;
		try {
			extras = getIntent().getExtras();
			if (extras != null) {
				path = (String)extras.get("path");
				previousPath = (String)extras.get("prev");
				fileName = (String)extras.get("file");
				isFontPicker = extras.getBoolean("font", false);
				isFolderPicker = extras.getBoolean("folder", false);
			}
		} catch (Exception e) {}

    	new Thread(new FileListLoader(this, this)).start();
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		if (isFontPicker) {
			menu.add(0, 3, 0, R.string.ak);
	    	menu.add(0, 4, 0, R.string.aj);
	    } else if (isFolderPicker) {
			menu.add(0, 5, 0, R.string.am);
	    	menu.add(0, 3, 0, R.string.al);
		} else if (isHistory) {
			menu.add(0, 1, 0, R.string.ae);
	    	menu.add(0, 2, 0, R.string.ah);
	    } else {
	    	// The history entry appears only when historyCount is above zero.
	    	if (historyCount > 0)
	    		menu.add(0, 0, 0, R.string.ap);
	    	menu.add(0, 1, 0, R.string.ae);
	    	menu.add(0, 2, 0, R.string.ai);
	    }
        return true;
    }

    
    @Override
    protected void onListItemClick(ListView listView,
								   View view,
								   int position,
								   long id)
    {
    	FileEntry item = (FileEntry)(getListAdapter().getItem(position));
    	// An entry with neither name nor path does nothing when tapped.
    	if ((item.name == null) && (item.path == null))
    		return;
    	if (item.folder) {
    		// Going back to the folder this one was opened from finishes this activity. This
    		// returns to the existing parent instead of stacking another copy of it.
    		if ((previousPath != null) &&
				(item.path.compareTo(previousPath) == 0))
    		{ 
				finish();
			} else {
    			Intent intent = new Intent(this, FileBrowserActivity.class);
    			if (isFontPicker)
    				intent.putExtra("font", true);
    			if (isFolderPicker)
    				intent.putExtra("folder", true);
    			intent.putExtra("path", item.path);
    			intent.putExtra("prev", path);
    			startActivityForResult(intent, 0);
    		}
    	} else {
    		if (isFontPicker) {
				Intent intent = new Intent();
				intent.putExtra("res_path", item.path);
				setResult(RESULT_OK, intent);
				finish();
			} else if (isFolderPicker) {
				Intent intent = new Intent();
				intent.putExtra("res_path", path);
				setResult(RESULT_OK, intent);
				finish();
			} else {
    			Intent intent = new Intent(this, ReaderActivity.class);
    			intent.putExtra("path", item.path);
    			startActivityForResult(intent, 0);
    			// Tapping a file in the history opens the reader and closes the history list with
    			// RESULT_CANCELED, so the browser below it stays open.
    			if (isHistory) {
    				setResult(RESULT_CANCELED, intent);
    				finish();
    			}
    		}
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case 0:
    		Intent i = new Intent(this, FileBrowserActivity.class);
    		 // "history" is passed as the path, so this new instance lists history instead of a
    		 // folder.
    		 i.putExtra("path", "history");
    	     startActivityForResult(i, 0);
    		break;
    	case 1:
    		Intent intent = new Intent(this, SettingsActivity.class);
    		startActivity(intent);
    		break;
    	case 2:
			// In the history the result already set is left unchanged.
			if (!isHistory)
				setResult(RESULT_OK);
			finish();
			break;
		case 3:
			Intent intent2 = new Intent();
			// An empty "res_path" is sent back, unlike case 4, which returns OK with no data at
			// all.
			intent2.putExtra("res_path", "");
			setResult(RESULT_OK, intent2);
			finish();
			break;
		case 4:
			setResult(RESULT_OK);
			finish();
			break;
		case 5:
			Intent intent3 = new Intent();
			intent3.putExtra("res_path", path);
			setResult(RESULT_OK, intent3);
			finish();
			break;
    	}
    	return true;
    }


	@Override
	public void onRequestPermissionsResult(
		final int requestCode,
		final String[] permissions,
		final int[] grantResults)
	{
		// Only request code 0 is handled, and only when its first permission was granted. The
		// folder is then reloaded here and a new adapter replaces the old one.
		if ((requestCode == 0) &&
			(grantResults.length >= 1) &&
			(grantResults[0] == PackageManager.PERMISSION_GRANTED))
		{
			if (path != null) {
				files = loadDirectory();
				adapter = new FileListAdapter(this, R.layout.ac, files);
				setListAdapter(adapter);
			}
		}
	}
}
