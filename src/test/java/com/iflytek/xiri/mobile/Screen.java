/*
 * Reads the screen as text for assertions and failure messages. texts() walks a view tree
 * depth-first and lists the non-empty texts of visible views in layout order. describe() adds the
 * latest dialog only when it is showing and belongs to the given activity, found by unwrapping the
 * dialog's context, and always the latest toast's text if there was one.
 */
package com.iflytek.xiri.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What a person sees: the shown texts of an activity, of the dialog on top and the last toast. */
public final class Screen {
	private Screen() {
	}

	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// An invisible view ends the walk for its whole subtree, so texts inside a hidden group
		// are left out even if their own visibility is VISIBLE.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views with empty text are skipped, so blank labels do not shift the list.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	private static Object owner(Dialog dialog) {
		android.content.Context c = dialog.getContext();
		// Unwraps context wrappers until an activity or a context that is not a wrapper is
		// reached; that last context is returned either way.
		while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
			c = ((android.content.ContextWrapper) c).getBaseContext();
		}
		return c;
	}

	public static String describe(Activity activity) {
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(activity.getClass().getSimpleName()).append("] ")
				.append(texts(activity.getWindow().getDecorView()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Compares by identity, so a dialog belonging to another activity is not described.
		if (dialog != null && dialog.isShowing() && owner(dialog) == activity) {
			sb.append("\n  dialog: ").append(texts(dialog.getWindow().getDecorView()));
		}
		// The latest toast is listed even if it was shown for another activity.
		if (ShadowToast.getLatestToast() != null) {
			sb.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast());
		}
		return sb.toString();
	}
}
