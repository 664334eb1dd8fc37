/*
 * Base for parsers that turn lines from a LineReader into styled text, one chunk per parse call.
 * Subclasses share the source, the mono font settings copied at construction and the wrap flag.
 * They also share three status fields: an error message, an active flag and an exhausted flag,
 * which start as null, true and false.
 */
package com.prisanex.textreader;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;

import java.io.IOException;

abstract class DocumentParser {
    final LineReader source;
    final float textSize;
    final Typeface typeface;
    final boolean wrapLines;
    String error = null;
    boolean active = true;
    boolean exhausted = false;


    /**
     * Text size and typeface are read from the mono settings once, at construction.
     */
    DocumentParser(LineReader source, ReaderSettings settings, boolean wrapLines){
        this.source = source;
        this.textSize = settings.monoScale;
        this.typeface = settings.monoTypeface;
        this.wrapLines = wrapLines;
    }


    /**
     * Returns 0 when there is no source; otherwise returns whatever source.skip gives.
     */
    long mapOffset( long offset ){
        return source == null ? 0 : source.skip( offset );
    }


    abstract SpannableStringBuilder parse() throws IOException;
}
