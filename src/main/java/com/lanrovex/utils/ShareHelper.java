/*
 * Builds the app's sharing flows from Android intents and dialogs. They cover a share chooser with
 * the app's name and link, a dialog to edit a share text, and a two-field dialog for a text and a
 * link. They also open the Facebook page and put a fallback image in an ad slot. Dialog results
 * come back through a ResultCallback when the user answers.
 */
package com.lanrovex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.libwork.libcommon.CommonUtils;
import com.libwork.libcommon.ResultCallback;
import com.rmstudio.rules_of_exercise.R;

/** Sharing: the app's link, editable share texts, the vault's input dialog and the Facebook page. */
public class ShareHelper {

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, CommonUtils.getShareSubject(activity));
        // The shared text is the app's name, a space, then its web link.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name) + " " + activity.getString(R.string.apphttp_url));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_using)));
    }

    public static void openFacebookPage(Activity activity) {
        // The page link is the base link resource followed directly by the page id, with no
        // separator added.
        CommonUtils.openUrl(activity, activity.getString(R.string.fbweb_pagelink) + activity.getString(R.string.fb_pageid));
    }

    /** Lets the user edit the text; the callback gets the confirmed text, or null when cancelled. */
    public static void showShareDialog(Context context, String text, final ResultCallback<String> callback) {
        final EditText input = new EditText(context);
        input.setText(text);
        new AlertDialog.Builder(context)
                .setTitle(R.string.edit_share_title)
                .setView(input)
                .setPositiveButton(R.string.share_bntext, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The edited text is handed back as it is and may be empty.
                        callback.onResult(input.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cancel button and cancelling the dialog, as with the back key, both
                        // report null, so the callback hears of every outcome.
                        callback.onResult(null);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onResult(null);
                    }
                })
                .show();
    }

    /** Asks for a text and a link; OK hands back (text, link), cancel hands back nothing. */
    public static void showInputDialog(Context context, String title, String ok, String cancel,
                                       final ResultCallback<String> callback) {
        LinearLayout fields = new LinearLayout(context);
        fields.setOrientation(LinearLayout.VERTICAL);
        final EditText text = new EditText(context);
        text.setHint(R.string.vault_text_hint);
        final EditText link = new EditText(context);
        link.setHint(R.string.vault_link_hint);
        fields.addView(text);
        fields.addView(link);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(fields)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both values are handed back in order, text first, and either may be
                        // empty. The cancel button has no listener, so cancelling never calls
                        // back.
                        callback.onResult(text.getText().toString(), link.getText().toString());
                    }
                })
                .setNegativeButton(cancel, null)
                .show();
    }

    /** Shows the launcher icon in the holder of an ad that did not load. */
    public static void showFallbackAd(Activity activity, View holder) {
        // Only a view group can hold the icon; any other holder is left unchanged.
        if (!(holder instanceof ViewGroup)) {
            return;
        }
        ImageView icon = new ImageView(activity);
        // -1 is MATCH_PARENT, so the icon fills the holder and is scaled to fit whole.
        icon.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setImageResource(R.mipmap.ic_launcher);
        ((ViewGroup) holder).removeAllViews();
        ((ViewGroup) holder).addView(icon);
    }
}
