/* Stand-in for the Android-PickerView wheel library (com.contrarywind), which is not served here: a plain wheel of
   items with the members the app calls. */
package com.contrarywind.listener;

/** Told the index a {@link com.contrarywind.view.WheelView} settled on. */
public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
