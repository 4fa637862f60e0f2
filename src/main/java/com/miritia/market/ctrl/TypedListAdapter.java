/*
 * Base for ListView adapters backed by a typed list. Subclasses supply getView, using cInflater.
 * The list methods here change mElements and call notifyDataSetChanged after every change so the
 * list redraws.
 */
package com.miritia.market.ctrl;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

public abstract class TypedListAdapter<T> extends BaseAdapter {
	protected LayoutInflater cInflater;
	List<T> mElements = new ArrayList<T>();

	public TypedListAdapter(Context context) {
		cInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mElements.size();
	}

	@Override
	public T getItem(int position) {
		return mElements.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when items before it are inserted or removed.
		return position;
	}

	public List<T> getElements() {
		return mElements;
	}

	// keeps the caller's list, so later changes to it show after notifyDataSetChanged
	public void setElements(List<T> elements) {
		// null becomes a fresh empty list, so later adds never operate on null.
		mElements = elements == null ? new ArrayList<T>() : elements;
		notifyDataSetChanged();
	}

	public void addElements(List<T> elements) {
		if (elements != null) {
			// A null list adds nothing, but the adapter still notifies.
			mElements.addAll(elements);
		}
		notifyDataSetChanged();
	}

	public void addElement(T element, int position) {
		// position must be between 0 and getCount(); outside that range the list throws.
		mElements.add(position, element);
		notifyDataSetChanged();
	}

	public void removeElement(int position) {
		mElements.remove(position);
		notifyDataSetChanged();
	}

	public void removeObject(T element) {
		// Removes only the first equal element. If nothing matches, nothing changes, but the
		// adapter still notifies.
		mElements.remove(element);
		notifyDataSetChanged();
	}
}
