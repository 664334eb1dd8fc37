/*
 * A cancelable dialog whose seek bar and label edit settings.position of a ReaderSettings object.
 * bindSettings loads the bar's range and position and must run before any progress change, since
 * onProgressChanged writes each new value straight into that object. confirm then has the host
 * save and closes the dialog.
 */
package com.prisanex.textreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

class TextSizeDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {
    private ReaderSettings settings;
    private final View contentView;
    private final String valueLabel;
    private final ReaderActivity host;


    public TextSizeDialog( ReaderActivity host ){
        super( host, R.style.ab );

        this.host = host;
        valueLabel = this.host.getString( R.string.de );

        contentView = View.inflate( host, R.layout.ad, null );
        Window window = getWindow();
        if ( window != null ){
            // A transparent window background leaves only the layout's own background visible.
            window.setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT) );
        }
        setContentView( contentView );
        setCancelable( true );
        setCanceledOnTouchOutside( true );
    }



    /**
     * Saves the chosen position through the host, which reloads the book from it, before closing.
     */
    public void confirm(){
        // settings.position already holds the last bar value, written on every change.
        host.saveSettings();
        dismiss();
    }


    public void resizeToScreen( Activity activity ){
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            // The content is widened to 90% of the display width; any exception, such as missing
            // layout params, is swallowed and leaves the size unchanged.
            lp.width = (int)(0.9 * displayMetrics.widthPixels);
            contentView.setLayoutParams(lp);
            contentView.forceLayout();
        } catch( Exception e ){ }
    }


    @SuppressLint("SetTextI18n")
    public void bindSettings( ReaderSettings settings ){
        this.settings = settings;
        SeekBar sb = findViewById(R.id.af);
        // The bar's range comes from settings.totalSize and its position from
        // settings.position, both cast to int.
        sb.setMax( (int)settings.totalSize );
        sb.setProgress( (int)settings.position );
        TextView label = findViewById( R.id.ae );
        label.setText( valueLabel + ": " + settings.position );
    }


    @SuppressLint("SetTextI18n")
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser ){
        TextView label = findViewById( R.id.ae );
        label.setText( valueLabel + ": " + progress );
        // Programmatic changes count too, since fromUser is not checked.
        settings.position = progress;
    }


    /**
     * Nothing happens at touch start or end; onProgressChanged covers every update.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
