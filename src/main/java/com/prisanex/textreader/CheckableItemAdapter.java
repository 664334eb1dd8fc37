/*
 * Binds CheckableItem rows to CheckableListAdapter. Each generic override casts its Object
 * argument to CheckableItem and forwards it to a typed helper that reads or flips that item's
 * fields.
 */
package com.prisanex.textreader;

import android.content.Context;

import java.util.List;

class CheckableItemAdapter extends CheckableListAdapter {
    	
   /**
    * Flips the flag in place and returns the new state, so an item that was checked yields false.
    */
   public boolean toggleChecked(CheckableItem item) {
      item.checked = !item.checked;
      return item.checked;
   }
    	
   public boolean isChecked(CheckableItem item) {
      return item.checked;
   }
    	
   public String titleOf(CheckableItem item) {
      return item.title;
   }
    	
   public String summaryOf(CheckableItem item) {
      return item.summary;
   }
    	
   @Override
   public String getTitle(Object item) {
      // An item of any other type makes these casts throw ClassCastException.
      return titleOf((CheckableItem)item);
   }

   @Override
   public String getSubtitle(Object item) {
      return summaryOf((CheckableItem)item);
   }
    	
   @Override
   public boolean isItemChecked(Object item) {
      return isChecked((CheckableItem)item);
   }
    	
   @Override
   public boolean toggleItem(Object item) {
      return toggleChecked((CheckableItem)item);
   }
    	
   public CheckableItemAdapter(Context context, int textViewResourceId, List<CheckableItem> items) {
      super(context, textViewResourceId, items, true);
   }
}
