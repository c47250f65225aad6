/*
 * A TextView that works as a drop-down. A tap opens a modal ListPopupWindow, anchored to the view,
 * with the choices given to setTextList; picking one stores its text, shows it and closes the
 * popup. The choice is kept as text, not as a position, so two equal strings cannot be told apart.
 */
package com.tordevan.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A drop-down choice: shows the chosen text; a tap opens the list of choices under it.
 */
public class ComboBox extends TextView {

	private List<String> mTextList = new ArrayList<String>();
	private String mSelectedText = "";
	private ListPopupWindow mPopup = null;

	public ComboBox(Context context) {
		super(context);
		init();
	}

	public ComboBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ComboBox(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setClickable(true);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showList();
			}
		});
	}

	/**
	 * Sets the choices; the previous choice is cleared.
	 */
	public void setTextList(List<String> list) {
		// The copy means later changes to the caller's list alter neither the shown choices nor
		// the index read on a pick.
		mTextList = new ArrayList<String>(list);
		mSelectedText = "";
		setText("");
	}

	/**
	 * The chosen text, or "" while nothing is chosen.
	 */
	public String getSelectedText() {
		return mSelectedText;
	}

	private void showList() {
		// With no choices a tap opens nothing.
		if (mTextList.isEmpty()) {
			return;
		}
		// A new popup is built on each tap, so it always lists the current choices.
		mPopup = new ListPopupWindow(getContext());
		mPopup.setAnchorView(this);
		mPopup.setModal(true);
		mPopup.setAdapter(new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_1, mTextList));
		mPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter shows mTextList in order, so position indexes it directly.
				mSelectedText = mTextList.get(position);
				setText(mSelectedText);
				mPopup.dismiss();
			}
		});
		mPopup.show();
	}
}
