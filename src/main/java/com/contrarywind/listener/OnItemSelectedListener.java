package com.contrarywind.listener;

/** Told the index a {@link com.contrarywind.view.WheelView} settled on. */
public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
