package com.renrilor.bus;

import android.view.KeyEvent;
import android.widget.TextView;

class SearchEditorListener implements TextView.OnEditorActionListener {
   final BusInfoFragment fragment;

   SearchEditorListener(BusInfoFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      boolean handled = false;
      // Search or done action, or the Enter key going down (other actions may come with no event)
      if(actionId == 3 || actionId == 6 || event != null && event.getAction() == 0 && event.getKeyCode() == 66) {
         this.fragment.submitSearch();
         handled = true;
      }

      return handled;
   }
}
