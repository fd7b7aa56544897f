package com.galvarex.facebookreader.util;

import android.app.AlertDialog;
import android.content.Context;

public class DialogHelper {

	public static void showMDialog(String message, Context context) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}
}
