/*
 * Shows the search frame and hides the result frame while the watched view has focus; when focus
 * is lost, it removes the search frame from the layout and leaves the result frame hidden.
 */
package com.renrilor.bus;

import android.view.View;

class SearchFocusListener implements View.OnFocusChangeListener {
   final BusInfoFragment fragment;

   SearchFocusListener(BusInfoFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void onFocusChange(View view, boolean hasFocus) {
      if(hasFocus) {
         this.fragment.searchFrame.setVisibility(View.VISIBLE);
         this.fragment.resultFrame.setVisibility(View.INVISIBLE);
      } else {
         this.fragment.searchFrame.setVisibility(View.GONE);
      }
   }
}
