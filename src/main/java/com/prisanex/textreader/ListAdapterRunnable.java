package com.prisanex.textreader;

class ListAdapterRunnable implements Runnable
{
     final ReaderActivity2 owner;
     ListAdapterRunnable(ReaderActivity2 owner)
     {
          this.owner = owner;
     }
     /**
      * Sets owner.activity.adapter as the list adapter each time this runnable executes.
      */
     public void run()
     {
		owner.activity.setListAdapter(owner.activity.adapter);
     }
}
