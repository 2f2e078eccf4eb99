/*
 * Lists the user's saved vault entries from ContentDatabase and lets the user add, share and
 * delete them. Adding goes through an input dialog: the entry is written to the local database and
 * the list is rebuilt at once. The same text and link are then submitted through ContentSubmitter,
 * and a Handler turns the answer into a received or not-received message. Every change ends in
 * refreshItems, which reloads the whole list and installs a fresh adapter. The screen also shows a
 * large banner, a +1 button and the current category's title.
 */
package com.lanrovex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.notifications.NotificationsManager;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.plus.PlusOneButton;
import com.libwork.libcommon.CommonUtils;
import com.libwork.libcommon.ContentSubmitter;
import com.libwork.libcommon.ResultCallback;
import com.libwork.libcommon.data.ContentDatabase;
import com.libwork.libcommon.data.model.VaultItem;
import com.rmstudio.rules_of_exercise.R;
import com.lanrovex.utils.AppConfigHolder;
import com.lanrovex.utils.ClipboardHelper;
import com.lanrovex.utils.MessageUtils;
import com.lanrovex.utils.ShareHelper;

import java.util.List;

public class MyVaultActivity extends BaseActivity {
    private PlusOneButton plusOneButton;
    private ListView vaultListView;
    private VaultAdapter adapter;
    private List<VaultItem> items;
    /**
     * Holds the single spinner shown while a submission is starting; showProgress replaces it and
     * dismissProgress clears it to null.
     */
    private ProgressDialog progressDialog = null;

    public void showProgress(String msg, boolean cancel) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(cancel);
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NotificationsManager.handleActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews, which looks up every view by id.
        setContentView(R.layout.myvault_items_screen);
        setupViews();
        CommonUtils.showFullscreenAd(this);
    }

    public void refreshItems() {
        // The list is reread from the database each time, so entries that were added or removed
        // appear. The ListView is looked up here because this method is the only place that
        // assigns it, and the first call comes from setupViews.
        items = ContentDatabase.getInstance(this).getVaultItems();
        adapter = new VaultAdapter(this, items);
        adapter.notifyDataSetChanged();
        vaultListView = (ListView) findViewById(R.id.vault_items_listView);
        vaultListView.setAdapter(adapter);
    }

    public void setupViews() {
        try {
            // Banner exceptions are dropped so the list still loads.
            getAdManager().setupBanner(this, AdSize.LARGE_BANNER, null, findViewById(R.id.adHolder), null);
            getAdManager().showBanner();
        } catch (Exception ex) {

        }

        findViewById(R.id.backbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        plusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);

        // The title falls back to chapter_top_title when no current category is stored.
        if (AppConfigHolder.getInstance(this).getCurrentCategory() != null) {
            ((TextView) findViewById(R.id.currentqtv)).setText(AppConfigHolder.getInstance(this).getCurrentCategory().title);
        } else {
            ((TextView) findViewById(R.id.currentqtv)).setText(this.getString(R.string.chapter_top_title));
        }

        refreshItems();
        findViewById(R.id.addnewitembtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareHelper.showInputDialog(MyVaultActivity.this, getString(R.string.addnew_bntext), getString(R.string.submitmycontent_bntext), getString(R.string.cancel), new ResultCallback<String>() {
                    @Override
                    public void onResult(String response, String... params) {
                        // The dialog callback must supply the link as its first extra parameter;
                        // this read sits outside the try block below.
                        String link = params[0];
                        // The entry is saved locally before submission, so it stays in the vault
                        // whatever the submission outcome.
                        ContentDatabase.getInstance(MyVaultActivity.this).addVaultItem(response, link);
                        refreshItems();
                        try {
                            // The Handler binds to the looper of the thread running this callback,
                            // and the submit answer is posted to it as a code. Code 1 shows the
                            // received text; codes 0 and 2 show not-received, as a long and a
                            // short toast respectively.
                            final Handler handler = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    switch (msg.what) {
                                        case 0:
                                            dismissProgress();
                                            MessageUtils.showMessage(MyVaultActivity.this, MyVaultActivity.this.getResources().getString(R.string.notreceived_bntext), Toast.LENGTH_LONG);
                                            break;
                                        case 1:
                                            dismissProgress();
                                            MessageUtils.showMessage(MyVaultActivity.this, MyVaultActivity.this.getResources()
                                                    .getString(R.string.contentreceived_bntext), Toast.LENGTH_SHORT);
                                            break;
                                        case 2:
                                            dismissProgress();
                                            MessageUtils.showMessage(MyVaultActivity.this, MyVaultActivity.this.getResources()
                                                    .getString(R.string.notreceived_bntext), Toast.LENGTH_SHORT);
                                            break;
                                        default:
                                            break;
                                    }
                                    super.handleMessage(msg);
                                }
                            };
                            showProgress(getResources().getString(R.string.addingcontent), true);
                            // The dialog is closed after 2 s even while the answer is awaited;
                            // the answer reports success, or "not received" when submit failed.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();
                                }
                            }, 2000);
                            ContentSubmitter.getInstance(MyVaultActivity.this).submit(MyVaultActivity.this, response, link, "", "", new ResultCallback<String>() {
                                @Override
                                public void onResult(String answer, String... args) {
                                    // A non-null answer counts as received (1) and null as not
                                    // received (2); no path here sends 0.
                                    handler.sendEmptyMessage(answer != null ? 1 : 2);
                                }
                            });
                        } catch (Exception ex) {
                            // If starting the submission throws, the spinner is cleared and a long
                            // not-received message is shown; the local entry added above is kept.
                            ex.printStackTrace();
                            dismissProgress();
                            MessageUtils.showMessage(MyVaultActivity.this, MyVaultActivity.this.getResources()
                                    .getString(R.string.notreceived_bntext), Toast.LENGTH_LONG);
                        }
                    }
                });
            }
        });
        CommonUtils.onScreenReady(this);
    }

    @Override
    protected void onDestroy() {
        dismissProgress();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        // The +1 button is initialised before super.onResume. It was assigned in setupViews during
        // onCreate, so it is set by the first resume.
        plusOneButton.initialize("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName(), 0);
        CommonUtils.onScreenResume(this);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back first shows a fullscreen ad, then performs the normal back, which finishes this
        // screen.
        CommonUtils.showFullscreenAd(this);
        super.onBackPressed();
    }

    /**
     * The adapter keeps the list it is given without copying it, so it and the activity's items
     * field refer to the same list until the next refresh.
     */
    public class VaultAdapter extends BaseAdapter {
        private final List<VaultItem> items;
        private LayoutInflater inflater;

        public VaultAdapter(Context context, List<VaultItem> items) {
            this.items = items;
            // The context must be an Activity; any other context makes this cast throw
            // ClassCastException.
            inflater = ((Activity) context).getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated only when there is no view to recycle. The ViewHolder stored in
            // the tag spares recycled rows the findViewById lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.myvaultitems_row, null);
                holder = new ViewHolder();
                holder.deleteButton = (TextView) convertView.findViewById(R.id.mv_deleteitem_btn);
                holder.shareButton = (TextView) convertView.findViewById(R.id.mv_shareitem_btn);
                holder.questionText = (TextView) convertView.findViewById(R.id.mv_itemtextqview);
                holder.answerText = (TextView) convertView.findViewById(R.id.mv_itemtextansview);
                holder.itemHolder = ((LinearLayout) convertView.findViewById(R.id.item_HolderLL1));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final VaultItem item = (VaultItem) getItem(position);

            // Questions containing "<html" are rendered as HTML, and all others as plain text.
            if (item.question.contains("<html")) {
                holder.questionText.setText(Html.fromHtml(item.question));
            } else {
                holder.questionText.setText(item.question);
            }

            holder.answerText.setText(item.answer);


            holder.shareButton.setTag(position);
            // Listeners are rebuilt on every bind so that a recycled row acts on the item it now
            // shows, not the one it first displayed.
            View.OnClickListener shareListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The clipboard gets the question plus the apphttp_url link, while the chooser
                    // shares the question text alone.
                    ClipboardHelper.getInstance().copyText(MyVaultActivity.this, item.question + " " + getString(R.string.apphttp_url));
                    MessageUtils.showMessage(MyVaultActivity.this, MyVaultActivity.this.getResources()
                            .getString(R.string.copyandshare_bntext), Toast.LENGTH_LONG, Gravity.CENTER_VERTICAL);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, item.question);
                    startActivity(Intent.createChooser(sendIntent, MyVaultActivity.this.getResources().getString(R.string.share_bntext)));
                }
            };

            holder.shareButton.setOnClickListener(shareListener);

            holder.deleteButton.setTag(item.id);
            View.OnClickListener deleteListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Deleting removes the entry from the database, then refreshItems rebuilds the
                    // list and replaces this adapter.
                    ContentDatabase.getInstance(MyVaultActivity.this).removeVaultItem(item);
                    MessageUtils.showMessage(MyVaultActivity.this, MyVaultActivity.this.getResources()
                            .getString(R.string.contentremoved_bntext), Toast.LENGTH_SHORT);
                    refreshItems();
                }
            };

            holder.deleteButton.setOnClickListener(deleteListener);
            return convertView;
        }

        class ViewHolder {
            protected TextView shareButton;
            protected TextView deleteButton;
            protected LinearLayout itemHolder;
            protected TextView questionText;
            protected TextView answerText;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are list positions, not database ids, so they shift when entries are
            // removed.
            return position;
        }
    }
}
