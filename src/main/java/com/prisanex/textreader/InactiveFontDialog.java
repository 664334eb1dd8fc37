/*
 * Shows every supported charset as a checkable item, with checked meaning the encoding is active.
 * An item starts unchecked when its charset name appears in the settings activity's
 * semicolon-separated inactiveEncodings string. The menu can check or clear all items at once. The
 * list is public so other classes can read the choices.
 */
package com.prisanex.textreader;

import android.app.Dialog;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class InactiveFontDialog extends Dialog {

	final SettingsActivity context;
	public final List items;
	private final CheckableItemAdapter adapter;
	
	private void setAllChecked(boolean value) {
		java.util.Iterator i = items.iterator();
		while (i.hasNext()) {
			CheckableItem item = (CheckableItem)i.next();
			item.checked = value;
		}
		
		adapter.notifyDataSetChanged();
	}
	
	public InactiveFontDialog(SettingsActivity ctx) {
		super(ctx, R.style.aa);
		
		Window window = getWindow();
		if (window != null)
			window.requestFeature(Window.FEATURE_CUSTOM_TITLE);
		context = ctx;
		
		String en = context.inactiveEncodings;
		String[] enl = en.split(";");
		items = new ArrayList();
		// Titles and names are read from the same index of DialogUtils.encodingTitles and
		// DialogUtils.charsets, so the two arrays must line up.
		for (int i = 0; i < DialogUtils.charsets.length; ++i) {
			final String c = DialogUtils.encodingTitles[i];
			final String e;
			// Unsupported encodings are skipped, so positions in items do not line up with
			// DialogUtils.charsets.
			if (DialogUtils.isSupportedCharset(DialogUtils.charsets[i]))
				e = DialogUtils.charsets[i];
			else
				continue;
			CheckableItem item = new CheckableItem();
			item.title = c;
			item.summary = e;
			// encodings listed in the setting are the inactive ones
			item.checked = !DialogUtils.contains(enl, e);
			items.add(item);
		}
		adapter = new CheckableItemAdapter(ctx, R.layout.aa, items);
		ListView v = new ListView(ctx);
		v.setAdapter(adapter);
		setTitle(R.string.ba);
		setContentView(v);
		setCancelable(true);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.af);
        ((TextView)findViewById(R.id.aa)).setText(R.string.ba);
        ImageView iv = findViewById(R.id.am);
        iv.setImageDrawable(new DotsIcon());
		// A DotsIcon drawn in the title bar's image view gets a ButtonPairListener holding this
		// dialog.
		iv.setOnClickListener(new ButtonPairListener(this, this));

        // The DismissDialogTask is posted one second after construction on a Handler tied to the
        // constructing thread's looper.
        new Handler().postDelayed(new DismissDialogTask(this, ctx), 1000);
	}
	

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.an);
		menu.add(0, 1, 0, R.string.ao);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Menu item 0 checks every item; any other id clears them all.
		setAllChecked(item.getItemId() == 0);
		return true;
    }
    
}
