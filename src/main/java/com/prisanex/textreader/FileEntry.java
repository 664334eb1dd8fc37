package com.prisanex.textreader;

class FileEntry {
    public final String name;
    public final String path;
    public boolean folder;
    public boolean parent;
    public long size;


    /**
     * Every new entry starts as a folder; only setSize, for a file, clears it.
     */
    public FileEntry(String name, String path){
        this.name = name;
        this.path = path;
        this.folder = true;
        this.parent = false;
        this.size = 0;
    }


    void setSize( long size ){
        this.size = size;
        folder = false;
    }

}
