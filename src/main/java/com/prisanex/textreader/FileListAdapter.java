/*
 * Presents FileEntry objects through CheckableListAdapter: the title is the entry name, empty if
 * null, and the subtitle a folder label or a size with a unit. No row is checked or toggleable,
 * since the per-entry checks return false. Labels and suffixes are read from string resources
 * once, at construction.
 */
package com.prisanex.textreader;

import android.content.Context;

import java.util.List;

class FileListAdapter extends CheckableListAdapter {
    private final String folderLabel;
    private final String megabyteSuffix;
    private final String kilobyteSuffix;
    private final String bytesSuffix;
    private final String byteSuffix;

    public FileListAdapter( Context context, int resourceId, List content ){
        super( context, resourceId, content, false );
        folderLabel = context.getString( R.string.ch );
        megabyteSuffix = context.getString( R.string.ci );
        kilobyteSuffix = context.getString( R.string.cj );
        bytesSuffix = context.getString( R.string.ck );
        byteSuffix = context.getString( R.string.cl );
    }


    public String getFileName( FileEntry value ){
        return value.name == null ? "" : value.name;
    }


    public boolean isEntryEnabled( FileEntry value ){
        return false;
    }


    public boolean isHeader( FileEntry value ){
        return false;
    }


    public String describe( FileEntry value ){
        // An entry with neither name nor path gets a fixed message instead of a size.
        if ( value.name == null && value.path == null ){
            return "Waiting for file reading permissions…";
        }
        // Folders, which have no size set, show the folder label.
        if ( value.folder) {
            return folderLabel;
        }
        // Sizes use integer division and strict thresholds, so exactly 1,048,576 bytes shows 1024
        // with kilobyteSuffix, and 3,500,000 shows 3 with megabyteSuffix. Both 0 and 1 take
        // byteSuffix.
        if ( value.size > 1024 * 1024 ){
            return (value.size / (1024 * 1024)) + " " + megabyteSuffix;
        }
        if ( value.size > 1024 ){
            return (value.size / 1024) + " " + kilobyteSuffix;
        }
        return value.size + " " + (value.size > 1 ? bytesSuffix : byteSuffix);
    }


    @Override
    public boolean isItemChecked( Object value ){
        return isHeader( (FileEntry)value );
    }


    @Override
    public String getTitle( Object value ){
        return getFileName( (FileEntry)value );
    }


    @Override
    public String getSubtitle( Object value ){
        return describe( (FileEntry) value );
    }


    @Override
    public boolean toggleItem( Object value ){
        return isEntryEnabled( (FileEntry)value );
    }

}
