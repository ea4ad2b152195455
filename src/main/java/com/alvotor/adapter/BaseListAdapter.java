package com.alvotor.adapter;

import android.widget.BaseAdapter;

/**
 * Base of the plain list adapters (emoji store, phone contacts): a BaseAdapter whose subclasses
 * give count, items and views.
 */
public abstract class BaseListAdapter extends BaseAdapter {
}
