/*
 * Selects the stop search type on the given fragment by unchecking the line box and checking the
 * stop box.
 */
package com.renrilor.bus;

import android.view.View;

class StopTypeClickListener implements View.OnClickListener {
   final BusInfoFragment fragment;

   StopTypeClickListener(BusInfoFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void onClick(View view) {
      this.fragment.lineTypeCheckBox.setChecked(false);
      this.fragment.stopTypeCheckBox.setChecked(true);
   }
}
