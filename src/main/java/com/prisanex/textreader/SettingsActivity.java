/*
 * Settings screen whose entries are built in code from values held in this activity's fields. The
 * edit boxes, file pickers and check boxes are non-persistent; saving goes through listener
 * objects that are handed this activity, or through the shared preferences file "profile".
 * onCreate sets up a custom title and starts PrefsLoadRunnable on another thread, and
 * buildPreferences then reads the fields. Font and home-folder picks come back through
 * onActivityResult under request codes 1, 2 and 3. colorScheme and the colors array drive the
 * three colour entries, and the back key reports RESULT_OK once settingsChanged is set.
 */
package com.prisanex.textreader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class SettingsActivity extends PreferenceActivity {
   /**
    * Background, text and link colour at indexes 0, 1 and 2, stored as 24-bit RGB with no alpha
    * byte; loadColors fills the array and the colour entries read from it.
    */
   public final int[] colors = new int[3];
   public ListView listView = null;
   public InactiveFontDialog inactiveDialog = null;
   public PickerDialog colorDialog = null;

   /**
    * Display names of the colour schemes, looked up with colorScheme - 1, so scheme numbers start
    * at 1.
    */
   public String[] schemeNames;
   boolean tapZones;
   boolean backKeyMenu;
   boolean keepScreenOn;
   public String customFontPath;
   public String monoFontPath;
   public String homeFolder;
   public String inactiveEncodings;
   /**
    * Values 1 and 2 select fixed palettes in loadColors; any other value reads the stored colours,
    * and only 3 enables the colour entries.
    */
   public int colorScheme;
   int fontSize;
   int lineSpacing;
   int pageFields;
   int monoScale;
   int charsBackwards;
   public int historyCount;
   boolean historyStartup;
   boolean dontSavePos;
   int historySize;
   /**
    * Set when a font file is picked here; on the back key it turns the result into RESULT_OK.
    */
   boolean settingsChanged;
   /**
    * Kept so onActivityResult can update the summary of the entry whose pick returned; these stay
    * null until buildPreferences runs.
    */
   private FilePreference customFontPref = null;
   private FilePreference monoFontPref = null;
   private FolderPickerPreference homeFolderPref = null;

   /**
    * Builds the entry for colour index sc. Its summary comes from colors[sc], so loadColors has to
    * run first, as it does in buildPreferences.
    */
   private ColorPreference createColorPref(int sc, int title, String key) {
      ColorPreference pref = new ColorPreference(this, sc);
      pref.setTitle(title);
      pref.setKey(key);
      applyColorSummary(pref, colors[sc]);
      pref.setOnPreferenceChangeListener(new IndexedPreferenceListener(this, key, sc));
      return pref;
   }
    	
   /**
    * Returns the text after the last slash, e.g. "/sdcard/fonts/a.ttf" gives "a.ttf". split drops
    * trailing empty pieces, so "a/b/" gives "b", and a string made only of slashes splits into
    * nothing and comes back unchanged.
    */
   private String lastSegment(String line) {
      String[] parts = line.split("/");
      if (parts.length > 0) return parts[parts.length - 1];
      return line;
   }
    	
   private void applyColorSummary(Preference pref, int color) {
      // The mask drops the alpha byte and toHexString omits leading zeros, so the loop pads to six
      // digits: 0xdd22 becomes "dd22" and then "#00dd22".
      String value = Integer.toHexString(color & 0xffffff);
      StringBuilder sb = new StringBuilder(value);
      while(sb.length() < 6) sb.insert(0, "0");
      pref.setSummary("#" + sb);
      // Entries stay greyed out unless colorScheme is 3, because schemes 1 and 2 use fixed colours
      // in loadColors.
      pref.setEnabled(colorScheme == 3);
   }
    	
   // Picks the plural form of the word that follows the number
   final String formatCount(int count) {
      String result = count + " ";
      int mod10 = count % 10;
      // Exactly 1 has its own word, separate from 21 or 101, which reach the co branch below.
      if (count == 1)
         return result + getString(R.string.cm);
      
      // Eleven to nineteen, and 111 to 119 and the like, share one form whatever the last digit,
      // so 12 and 112 take the same word as 5, while 22 takes the word for 2 to 4.
      if (count % 100 > 4 && count % 100 < 20)
         return result + getString(R.string.cn);
      
      // Outside the teens, a last digit of 0 or 5 to 9, e.g. 30 or 47, takes the same word as 5.
      if (mod10 == 0 || mod10 > 4)
         return result + getString(R.string.cn);
      
      // A last digit of 1, e.g. 21 or 101, takes its own form.
      if (mod10 == 1)
         return result + getString(R.string.co);
      
      // For non-negative counts, what is left ends in 2, 3 or 4, e.g. 3 or 22.
      return result + getString(R.string.cp);
   }

   /**
    * True when at least one activity matches the intent with the default category;
    * buildPreferences uses it to add the speech settings entry only where something can handle it.
    */
   private boolean isIntentResolvable(Intent intent) {
      List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      return list.size() > 0;
   }
    	
   /**
    * The commit runs on this thread, before refreshColorSummaries reads the colours back from the
    * preferences; a commit left to a background thread raced that read and showed the old colour.
    */
   final boolean saveIntPref(String key, int value) {
      try {
         SharedPreferences sp = getSharedPreferences("profile", Activity.MODE_PRIVATE);
         SharedPreferences.Editor editor = sp.edit();
         editor.putInt(key, value);
         new CustomFontSaveThread(this, editor).run();
         refreshColorSummaries();
         return true;
      } catch (Exception err) {
         // Any exception raised while saving or refreshing is swallowed and reported as false.
         return false;
      }
   }
    	
   /**
    * Chooses the word form for a character count: 1 takes cq, and 5 to 19 take cr. Otherwise the
    * last digit decides, with 0 or 5 to 9 giving cr, 1 giving cs and 2 to 4 giving ct, so 23 gets
    * ct and 31 gets cs.
    */
   final String formatChars(int count) {
      String result = count + " ";
      int mod10 = count % 10;
      if (count == 1) return result + getString(R.string.cq);
      if (count > 4 && count < 20)
         return result + getString(R.string.cr);
      if (mod10 == 0 || mod10 > 4)
         return result + getString(R.string.cr);
      if (mod10 == 1)
         return result + getString(R.string.cs);
      return result + getString(R.string.ct);
   }
    	
   /**
    * Schemes 1 and 2 overwrite the array with fixed colours and ignore what is stored. Every other
    * scheme reads the three stored keys, whose defaults equal the scheme 1 colours.
    */
   private void loadColors() {
      switch (colorScheme) {
      case 1:
         colors[0] = 0xffffee;
         colors[1] = 0;
         colors[2] = 0xff0000;
         break;
      case 2:
         colors[0] = 0;
         colors[1] = 0xdd22;
         colors[2] = 0xff2200;
         break;
      default:
         SharedPreferences sp = getSharedPreferences("profile", Activity.MODE_PRIVATE);
         colors[0] = sp.getInt("color_bk", 0xffffee);
         colors[1] = sp.getInt("color_text", 0);
         colors[2] = sp.getInt("color_link", 0xff0000);
         break;
      }
   }
    	
   /**
    * Reloads the colours and rewrites the three colour summaries and enabled states.
    * findPreference gives null before the screen is installed, and those entries are skipped.
    */
   final void refreshColorSummaries() {
      loadColors();
      Preference pref = findPreference("color_bk");
      if (pref != null) applyColorSummary(pref, colors[0]);
      pref = findPreference("color_text");
      if (pref != null) applyColorSummary(pref, colors[1]);
      pref = findPreference("color_link");
      if (pref != null) applyColorSummary(pref, colors[2]);
   }
    	
   /**
    * customFontPath, monoFontPath and homeFolder must be non-null, and colorScheme must lie
    * between 1 and schemeNames.length, or building throws. The values shown come from the fields,
    * not from stored preferences.
    */
   final PreferenceScreen buildPreferences() {
      PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);
		
      EditTextPreference fontPref = new EditTextPreference(this);
      fontPref.setText(fontSize + "");
      // Not persistent, so the framework stores nothing under this key; the attached listener
      // decides what gets saved.
      fontPref.setPersistent(false);
      fontPref.setKey("font_size");
      fontPref.setTitle(R.string.cw);
      fontPref.setSummary(fontSize + " px");
      fontPref.setDialogTitle(R.string.cw);
      fontPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
      root.addPreference(fontPref); 
      fontPref.setOnPreferenceChangeListener(new FontSizePreferenceListener(this));
		
      fontPref = new EditTextPreference(this);
      fontPref.setText(monoScale + "");
      fontPref.setPersistent(false);
      fontPref.setKey("mono_scale");
      fontPref.setTitle(R.string.cz);
      fontPref.setSummary(monoScale + "%");
      fontPref.setDialogTitle(R.string.cz);
      fontPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
      root.addPreference(fontPref);
      fontPref.setOnPreferenceChangeListener(new MonoScalePreferenceListener(this));
		
      fontPref = new EditTextPreference(this);
      fontPref.setText(pageFields + "");
      fontPref.setPersistent(false);
      fontPref.setKey("page_fields");
      fontPref.setTitle(R.string.cx);
      fontPref.setSummary(pageFields + " px");
      fontPref.setDialogTitle(R.string.cx);
      fontPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
      root.addPreference(fontPref);
      fontPref.setOnPreferenceChangeListener(new PageFieldsPreferenceListener(this));
		
      fontPref = new EditTextPreference(this);
      fontPref.setText(lineSpacing + "");
      fontPref.setPersistent(false);
      fontPref.setKey("line_spacing");
      fontPref.setTitle(R.string.cy);
      fontPref.setSummary(lineSpacing + "%");
      fontPref.setDialogTitle(R.string.cy);
      fontPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
      root.addPreference(fontPref);
      fontPref.setOnPreferenceChangeListener(new LineSpacingPreferenceListener(this));
		
      // The 1 here and the 2 below are the same numbers onActivityResult uses as request codes for
      // these two entries.
      customFontPref = new FilePreference(this, 1);
      customFontPref.setPersistent(false);
      customFontPref.setKey("font_path");
      customFontPref.setTitle(R.string.cu);
      // An empty path stands for the default font, which the summary names instead.
      if (customFontPath.length() > 0)
         customFontPref.setSummary(lastSegment(customFontPath));
      else customFontPref.setSummary("Sans-serif");
      root.addPreference(customFontPref);
		
      monoFontPref = new FilePreference(this, 2);
      monoFontPref.setPersistent(false);
      monoFontPref.setKey("font_mono_path");
      monoFontPref.setTitle(R.string.cv);
      if (monoFontPath.length() > 0)
         monoFontPref.setSummary(lastSegment(monoFontPath));
      else monoFontPref.setSummary("Monospace");
      root.addPreference(monoFontPref);
		
      homeFolderPref = new FolderPickerPreference(this);
      // An empty homeFolder means the external storage root; onActivityResult stores an empty
      // string when that root itself is picked.
      if (homeFolder.length() > 0)
         homeFolderPref.setSummary(homeFolder);
      else homeFolderPref.setSummary(Environment.getExternalStorageDirectory().getPath());
      homeFolderPref.setPersistent(false);
      homeFolderPref.setKey("home_folder");
      homeFolderPref.setTitle(R.string.da);
      root.addPreference(homeFolderPref);
		
      fontPref = new EditTextPreference(this);
      fontPref.setText(charsBackwards + "");
      fontPref.setPersistent(false);
      fontPref.setKey("chars_backwards");
      fontPref.setTitle(R.string.au);
      fontPref.setSummary(formatChars(charsBackwards));
      fontPref.setDialogTitle(R.string.db);
      fontPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
      root.addPreference(fontPref);
      fontPref.setOnPreferenceChangeListener(new CharsBackwardsPreferenceListener(this));
		
      fontPref = new EditTextPreference(this);
      fontPref.setText(historySize + "");
      fontPref.setPersistent(false);
      fontPref.setKey("history_size");
      fontPref.setTitle(R.string.bu);
      fontPref.setSummary(formatCount(historySize));
      fontPref.setDialogTitle(R.string.bu);
      fontPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
      root.addPreference(fontPref);
      fontPref.setOnPreferenceChangeListener(new HistorySizePreferenceListener(this));
		
      ClearHistoryPreference chPreference = new ClearHistoryPreference(this);
      chPreference.setTitle(R.string.bv);
      chPreference.setSummary(formatCount(historyCount));
      root.addPreference(chPreference);
      chPreference.setOnPreferenceChangeListener(new HistorySummaryListener(this));
		
      InactiveFontPreference ifPreference = new InactiveFontPreference(this);
      ifPreference.setTitle(R.string.ba);
      ifPreference.setSummary(DialogUtils.encodingName(inactiveEncodings));
      root.addPreference(ifPreference);
      ifPreference.setOnPreferenceChangeListener(new InactiveSummaryListener(this));
		
      // The speech settings entry is added only when some activity can handle this action.
      Intent intent = new Intent();
      intent.setAction("com.android.settings.TTS_SETTINGS");
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (isIntentResolvable(intent)) {
         PreferenceScreen ttsPreference = this.getPreferenceManager().createPreferenceScreen(this);
         ttsPreference.setTitle(R.string.bq);
         ttsPreference.setSummary(R.string.br);
         ttsPreference.setIntent(intent);
         root.addPreference(ttsPreference);
      }
		
      PreferenceCategory category = new PreferenceCategory(this);
      category.setTitle(R.string.bb);
      root.addPreference(category);
		
      ChoicePreference colorPref = new ChoicePreference(this);
      colorPref.setTitle(R.string.bc);
      colorPref.setSummary(schemeNames[colorScheme - 1]);
      category.addPreference(colorPref);
      colorPref.setOnPreferenceChangeListener(new ThemePreferenceListener(this));
		
      loadColors();
		
      category.addPreference(createColorPref(0, R.string.bd, "color_bk"));
      category.addPreference(createColorPref(1, R.string.be, "color_text"));
      category.addPreference(createColorPref(2, R.string.bf, "color_link"));
		
      PreferenceCategory pbCategory = new PreferenceCategory(this);
      pbCategory.setTitle(R.string.bg);
      root.addPreference(pbCategory);
		
      CheckBoxPreference checkBox = new CheckBoxPreference(this);
      checkBox.setPersistent(false);
      checkBox.setKey("tap_zones");
      checkBox.setTitle(R.string.bh);
      // Unlike the other check boxes, this summary text depends on the current state.
      checkBox.setSummary(tapZones ? R.string.bj : R.string.bi);
      checkBox.setChecked(tapZones);
      pbCategory.addPreference(checkBox);
      checkBox.setOnPreferenceChangeListener(new TapZonesPreferenceListener(this));
		
      checkBox = new CheckBoxPreference(this);
      checkBox.setPersistent(false);
      checkBox.setKey("back_key_menu");
      checkBox.setTitle(R.string.bk);
      checkBox.setSummary(R.string.bl);
      checkBox.setChecked(backKeyMenu);
      pbCategory.addPreference(checkBox);
      checkBox.setOnPreferenceChangeListener(new BackKeyMenuPreferenceListener(this));
		
      checkBox = new CheckBoxPreference(this);
      checkBox.setPersistent(false);
      checkBox.setKey("keep_screen_on");
      checkBox.setTitle(R.string.bm);
      checkBox.setSummary(R.string.bn);
      checkBox.setChecked(keepScreenOn);
      pbCategory.addPreference(checkBox);
      checkBox.setOnPreferenceChangeListener(new KeepScreenOnPreferenceListener(this));
		
      checkBox = new CheckBoxPreference(this);
      checkBox.setPersistent(false);
      checkBox.setKey("history_startup");
      checkBox.setTitle(R.string.bs);
      checkBox.setSummary(R.string.bt);
      checkBox.setChecked(historyStartup);
      pbCategory.addPreference(checkBox);
      checkBox.setOnPreferenceChangeListener(new HistoryAtStartupPreferenceListener(this));
		
      checkBox = new CheckBoxPreference(this);
      checkBox.setPersistent(false);
      checkBox.setKey("dont_save_pos");
      checkBox.setTitle(R.string.bo);
      checkBox.setSummary(R.string.bp);
      checkBox.setChecked(dontSavePos);
      pbCategory.addPreference(checkBox);
      checkBox.setOnPreferenceChangeListener(new DontSavePosPreferenceListener(this));
		
      // The about title adds the version name when it is non-empty and the version code otherwise;
      // if the package lookup fails, the bare app name is used.
      PackageInfo pi = null;
      String pageTitle = "Text Reader";
      try {
         pi = getPackageManager().getPackageInfo(getPackageName(), 0);
      } catch (PackageManager.NameNotFoundException e) {
      }
      if (pi != null) {
         pageTitle = "Text Reader" + " ";
         if (pi.versionName.length() > 0)
            pageTitle += getString(R.string.by) + " " + pi.versionName;
         else
            pageTitle += getString(R.string.bz) + " " + pi.versionCode;
      }
		
      PreferenceCategory aCategory = new PreferenceCategory(this);
      aCategory.setTitle(R.string.bw);
      root.addPreference(aCategory);
		
      // Tapping the about entry starts a view intent for the homepage address.
      PreferenceScreen aboutPreference = this.getPreferenceManager().createPreferenceScreen(this);
      Intent viewIntent = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse("http://homepage.example"));
      aboutPreference.setIntent(viewIntent);
      aboutPreference.setTitle(pageTitle);
      aboutPreference.setSummary(R.string.bx);
      aCategory.addPreference(aboutPreference);
      return root;
   }

   /**
    * Re-attaches any open colour dialog to this activity. When listView is set, it sizes the list
    * to 55% of the display width, e.g. 594 px on a 1080 px display; any exception, such as null
    * layout parameters, leaves the list as it was.
    */
   public void refreshLayout() {
      if (colorDialog != null)
         colorDialog.attach(this);
      if (listView != null)
         try {
        	 DisplayMetrics dm = new DisplayMetrics();
        	 getWindowManager().getDefaultDisplay().getMetrics(dm);
        	 ViewGroup.LayoutParams lp = listView.getLayoutParams();
        	 lp.width = (int)(dm.widthPixels * 0.55);
        	 listView.setLayoutParams(lp);
        	 listView.forceLayout();
         } catch (Exception err) {
         }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Cancelled or failed picks change nothing.
      if (resultCode != RESULT_OK) return;
      String path = null;
      // The chosen path arrives in the extra res_path. Missing data or extras leave path null, and
      // then no branch below runs.
      try {
         Bundle extra = data.getExtras();
         if (extra != null) {
            path = (String)extra.get("res_path");
         }
      } catch (Exception err) {
      }
      SharedPreferences.Editor editor;
      // Request code 1 is the main font, 2 the monospace font and 3 the home folder; each branch
      // updates its field and summary before saving.
      if (path != null && customFontPref != null && requestCode == 1) {
    	 customFontPath = path;
         if (customFontPath.length() > 0)
            customFontPref.setSummary(lastSegment(customFontPath));
         else customFontPref.setSummary("Sans-serif");
         settingsChanged = true;
         try {
            SharedPreferences sp = this.getSharedPreferences("profile", MODE_PRIVATE);
            editor = sp.edit();
            editor.putString("custom-font-path", customFontPath);
            // Here start() is called, whereas saveIntPref calls run() so that it commits on the
            // calling thread.
            new MonoFontSaveThread(this, editor).start();		
         } catch (Exception err) {}
      } else if (path != null && monoFontPref != null && requestCode == 2) {
    	 monoFontPath = path;
         if (monoFontPath.length() > 0)
            monoFontPref.setSummary(lastSegment(monoFontPath));
         else monoFontPref.setSummary("Monospace");
         settingsChanged = true;
         try {
            SharedPreferences sp = this.getSharedPreferences("profile", MODE_PRIVATE);
            editor = sp.edit();
            editor.putString("mono-font-path", monoFontPath);
            new FontPathSaveThread(this, editor).start();		
        	} catch (Exception err) {}
      } else if (path != null && homeFolderPref != null && requestCode == 3) {
         homeFolder = path;
         // Picking the external storage root itself is stored as an empty string, the same as no
         // choice, so the default follows that root.
         if (homeFolder.compareTo(Environment.getExternalStorageDirectory().getPath()) == 0)
            homeFolder = "";
         if (homeFolder.length() > 0)
            homeFolderPref.setSummary(homeFolder);
         else homeFolderPref.setSummary(Environment.getExternalStorageDirectory().getPath());
         try {
            SharedPreferences sp = this.getSharedPreferences("profile", MODE_PRIVATE);
            editor = sp.edit();
            editor.putString("home-folder", homeFolder);
            new HomeFolderSaveThread(this, editor).start();		
         } catch (Exception err) {}
      }
   }

   /**
    * Once the framework has handled the click, an edit entry's cursor is moved to the end of its
    * text. The method returns true for such entries and false for all others.
    */
   @Override
   public boolean onPreferenceTreeClick(PreferenceScreen root, Preference preference) {
      super.onPreferenceTreeClick(root, preference);
      Preference pref = this.findPreference(preference.getKey());
      if (pref instanceof EditTextPreference) {
         EditTextPreference textPref = (EditTextPreference)pref;
         Editable editable = textPref.getEditText().getText();
         Selection.setSelection(editable, editable.length());
         return true;
      }
      return false;
   }

   @Override
   public void onConfigurationChanged(Configuration config) {
      super.onConfigurationChanged(config);
      // A configuration change can alter the display width, so the list width and the colour
      // dialog are set again.
      refreshLayout();
   }
    	
   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Window features have to be requested before any content is added, so this comes before
      // super.onCreate.
      requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
      super.onCreate(savedInstanceState);
      // Swaps in the custom title layout, shows the activity title in it and hides its image
      // button.
      getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.af);
      TextView view = findViewById(R.id.aa);
      view.setText(this.getTitle().toString());
      ImageView button = findViewById(R.id.am);
      button.setVisibility(View.GONE);
      // Starts PrefsLoadRunnable on a separate thread, so onCreate returns without waiting for it.
      new Thread(new PrefsLoadRunnable(this)).start();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back finishes the screen and reports RESULT_OK only when settingsChanged is set; otherwise
      // the result stays RESULT_CANCELED, the default.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         if (settingsChanged)
            setResult(Activity.RESULT_OK);
         finish();
         return true;
      } else return super.onKeyDown(keyCode, event);
   }
}
