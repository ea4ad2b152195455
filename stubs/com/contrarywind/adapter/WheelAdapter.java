/* Stand-in for the Android-PickerView wheel library (com.contrarywind), which is not served here: a plain wheel of
   items with the members the app calls. */
package com.contrarywind.adapter;

/** Items shown by a {@link com.contrarywind.view.WheelView}. */
public interface WheelAdapter<T> {
    int getItemsCount();

    T getItem(int index);

    int indexOf(T o);
}
