package com.renrilor.bus;

import android.view.View;
import android.widget.LinearLayout;

class SearchFocusListener implements View.OnFocusChangeListener {
   final BusInfoFragment fragment;

   SearchFocusListener(BusInfoFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void onFocusChange(View view, boolean hasFocus) {
      LinearLayout layout;
      int visibility;
      if(hasFocus) {
         this.fragment.searchFrame.setVisibility(0);
         layout = this.fragment.resultFrame;
         visibility = 4;
      } else {
         layout = this.fragment.searchFrame;
         visibility = 8;
      }
      layout.setVisibility(visibility);
   }
}
