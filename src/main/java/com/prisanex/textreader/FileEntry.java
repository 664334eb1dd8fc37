package com.prisanex.textreader;

class FileEntry {
    public final String name;
    public final String path;
    public boolean pending;
    public boolean parent;
    public long size;


    /**
     * Every new entry starts pending; only setSize clears it.
     */
    public FileEntry(String name, String path){
        this.name = name;
        this.path = path;
        this.pending = true;
        this.parent = false;
        this.size = 0;
    }


    void setSize( long size ){
        this.size = size;
        pending = false;
    }

}
