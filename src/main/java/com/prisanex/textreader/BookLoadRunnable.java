package com.prisanex.textreader;

class BookLoadRunnable implements Runnable
{
     final ReaderHolder owner;

     BookLoadRunnable(ReaderHolder owner) {
          this.owner = owner;
     }

     /**
      * Runs ReaderUtils.loadBook on whichever thread executes this runnable.
      */
     public void run() {
		ReaderUtils.loadBook(owner.owner.owner.activity.book);
     }
}
