/*
 * Selects the line search type on the given fragment by unchecking the stop box and checking the
 * line box.
 */
package com.renrilor.bus;

import android.view.View;

class LineTypeClickListener implements View.OnClickListener {
   final BusInfoFragment fragment;

   LineTypeClickListener(BusInfoFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void onClick(View view) {
      this.fragment.stopTypeCheckBox.setChecked(false);
      this.fragment.lineTypeCheckBox.setChecked(true);
   }
}
