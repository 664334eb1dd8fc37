package com.prisanex.textreader;

import java.util.Comparator;

class EntryComparator implements Comparator {
    /**
     * Folders sort first, then parent entries, then names ignoring case. Names must be
     * non-null when neither entry is a parent.
     */
    public int compareEntries( FileEntry a, FileEntry b ){
        int r;
        if ( !b.folder || a.folder ){
            if ( a.folder && !b.folder ){
                r = -1;
            } else {
                if ( b.parent ){
                    r = 1;
                } else {
                    if ( a.parent ){
                        r = -1;
                    } else {
                        r = a.name.compareToIgnoreCase(b.name);
                    }
                }
            }

        } else {
            r = 1;
        }
        return r;
    }

    @Override
    public int compare(Object a, Object b) {
        return compareEntries( (FileEntry)a, (FileEntry)b );
    }

}
