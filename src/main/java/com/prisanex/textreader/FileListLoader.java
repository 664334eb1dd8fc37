/*
 * Runnable that fills the file browser from a background thread. It counts the history, resolves
 * the folder to list, builds the adapter and posts the UI work back with runOnUiThread. The
 * listing is the history, a placeholder row while the storage permission is requested, or the real
 * directory. On a launch with a non-empty history and history-at-startup on, it also opens a
 * second browser on the history with request code 1.
 */
package com.prisanex.textreader;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

/**
 * Works out the browser's listing off the UI thread and hands it over through the small classes
 * that hold this as owner.
 */
class FileListLoader implements Runnable
{
     final FileBrowserActivity activity;
     final Context context;
     FileListLoader(FileBrowserActivity activity, Context context)
     {
          this.activity = activity;
          this.context = context;
     }
     public void run()
     {
		SharedPreferences history = context.getSharedPreferences("history", Context.MODE_PRIVATE);
		SharedPreferences p = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
		// No list is passed, so only the count is taken; it decides the startup history step at
		// the end.
		activity.historyCount = DialogUtils.parseList(history.getString("list", ""), null, false);
		// Without a path this is the launch, which starts in the home folder. An empty path means
		// the external storage root.
		boolean launch = activity.path == null;
		if(launch)
			activity.path = p.getString("home-folder", "");
		if(activity.path.length() == 0)
			activity.path = Environment.getExternalStorageDirectory().getPath();
		List list;
		// A compareTo of 0 means the path is exactly "history", the pseudo-folder for the recent
		// books list.
		if(activity.path.compareTo("history") == 0)
		{
			activity.isHistory = true;
			list = activity.loadHistory();
			// The removal dialog is only prepared here; LongClickInstaller attaches the long-click
			// handling on the UI thread, since views may only be touched there.
			activity.dialogBuilder = new AlertDialog.Builder(context);
			activity.dialogBuilder.setTitle(R.string.aq);
			activity.dialogBuilder.setPositiveButton(R.string.cf, new HistoryItemRemoveListener(this));
			activity.dialogBuilder.setNegativeButton(R.string.cg, new NoOpClickListener(this));
			activity.runOnUiThread(new LongClickInstaller(this));
		}
		else if(context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The placeholder row stays until onRequestPermissionsResult lists the folder.
			list = new ArrayList();
			list.add(new FileEntry(null, null));
			activity.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 0);
		}
		else
			list = activity.loadDirectory();
		// The list and adapter are set from this thread; ListAdapterRunnable then attaches the
		// adapter on the UI thread.
		activity.files = list;
		activity.adapter = new FileListAdapter(context, R.layout.ac, list);
		activity.runOnUiThread(new ListAdapterRunnable(this));
		// The font picker passes the current font, whose row is selected once the list shows.
		if(activity.fileName != null)
			for(int i = 0; i < list.size(); i++)
				if(activity.fileName.equals(((FileEntry)list.get(i)).name))
					activity.runOnUiThread(new SelectionRunnable(this, i));
		// Only on launch, so opening a folder or the history itself never chains into another
		// history screen. Example: one remembered book with the default setting opens the history
		// at start.
		if(launch && activity.historyCount > 0 && p.getBoolean("history-at-startup", true))
		{
			Intent intent = new Intent(context, FileBrowserActivity.class);
			intent.putExtra("path", "history");
			activity.startActivityForResult(intent, 1);
		}
     }
}
