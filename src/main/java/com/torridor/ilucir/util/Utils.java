/*
 * Static helpers for screens: a popup that shows a text under a view, and readers of the stored
 * text size and theme from the default shared preferences, which give 0 and an empty string when
 * nothing is stored.
 */
package com.torridor.ilucir.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class Utils {

	// Keys of the settings that another screen stores.
	public static final String TEXT_SIZE = "textSize";
	public static final String THEME = "theme";

	// Shows the text in a popup at the view; a touch outside dismisses it.
	public static void PopShow(View view, String text) {
		TextView textView = new TextView(view.getContext());
		textView.setText(text);
		textView.setPadding(16, 16, 16, 16);
		textView.setTextColor(Color.BLACK);
		// The last argument makes the popup focusable, so it takes key presses such as Back while
		// open.
		PopupWindow popup = new PopupWindow(textView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popup.setOutsideTouchable(true);
		popup.showAsDropDown(view);
	}

	public static float getTextSize(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getFloat(TEXT_SIZE, 0);
	}

	public static String getTheme(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(THEME, "");
	}
}
