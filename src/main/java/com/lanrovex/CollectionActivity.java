/*
 * Shows the items held by AppConfigHolder as a scrolling list in which each row has the item text,
 * a vote count button, a vote action and a favorite toggle. onCreate sets the layout and calls
 * setupViews, which loads a banner ad, sets the title from the current category and binds
 * CollectionAdapter to the list. The adapter reads the shared item list from AppConfigHolder on
 * every call, so changes to that list or its items show after refreshAdapter. Opening a row stores
 * the item as current in AppConfigHolder before starting DetailActivity. Votes go to VoteService
 * and come back through a Handler; vote and favorite changes are written to ContentDatabase.
 */
package com.lanrovex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.facebook.notifications.NotificationsManager;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.plus.PlusOneButton;
import com.libwork.libcommon.Constants;
import com.libwork.libcommon.CommonUtils;
import com.libwork.libcommon.ResultCallback;
import com.libwork.libcommon.VoteService;
import com.libwork.libcommon.data.ContentDatabase;
import com.libwork.libcommon.db.model.ChapterItem;
import com.rmstudio.rules_of_exercise.R;
import com.lanrovex.utils.AppConfigHolder;
import com.lanrovex.utils.MessageUtils;

public class CollectionActivity extends BaseActivity {

	private DisplayImageOptions displayOptions;
	private ListView listView;
	/**
	 * At most one dialog is open at a time; null whenever none is shown.
	 */
	private ProgressDialog progressDialog = null;
	private CollectionAdapter adapter;
	/**
	 * Found in setupViews and initialized in onResume; onCreate always runs before onResume, so it
	 * is set by then.
	 */
	private PlusOneButton plusOneButton;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is passed on to NotificationsManager after the default handling.
		NotificationsManager.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be in place before setupViews, since every view there is found by id.
		setContentView(R.layout.chapter_items_screen);
		// Images are cached in memory and on disk, decoded as RGB_565 with EXIF orientation
		// applied, and shown with a 100 ms fade-in.
		displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk( true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(100)).build();
		setupViews();
		CommonUtils.onScreenChange(this);
	}

	/**
	 * Any dialog still open is dismissed first, so a second call replaces the first dialog instead
	 * of stacking on it.
	 */
	public void showProgressDialog(String progressMsg, boolean isCancellable) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(progressMsg);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(isCancellable);
		progressDialog.show();
	}

	/**
	 * Does nothing when no dialog is open, so the delayed hide, the vote answer and onDestroy can
	 * each call it in any order.
	 */
	public void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * The banner size comes from a string resource compared without case: "yes" or "YES" gives
	 * LARGE_BANNER, any other value gives SMART_BANNER. Any exception from the ad code is caught
	 * and ignored, so the rest of the screen is still set up.
	 */
	public void setupViews() {
		try {
			if (getString(R.string.collection_big_banner).equalsIgnoreCase("yes")) {
				getAdManager().loadBanner(this, AdSize.LARGE_BANNER, null, findViewById(R.id.adHolder), null);
			}
			else {
				getAdManager().loadBanner(this, AdSize.SMART_BANNER, null, findViewById(R.id.adHolder), null);
			}
			getAdManager().start();
		}catch(Exception exx){}

		// The on-screen back button takes the same path as the system back key, including the
		// screen-change call.
		findViewById(R.id.backbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();

			}
		});
		plusOneButton = ((PlusOneButton) findViewById(R.id.plus_one_button));

		// The header shows the current category's title, or a fixed resource string when no
		// category is set.
		if (AppConfigHolder.getInstance(this).getCurrentCategory() != null) {
			((TextView) findViewById(R.id.currentqtv)).setText((AppConfigHolder.getInstance(this).getCurrentCategory().title));
		}
		else {
			((TextView) findViewById(R.id.currentqtv)).setText(getString(R.string.chapter_top_title));
		}
		listView = (ListView) findViewById(R.id.chapter_items_listView);

		// The adapter keeps no list of its own; every count and row is read from AppConfigHolder.
		adapter = new CollectionAdapter(this);
		adapter.notifyDataSetChanged();

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The position indexes the same shared list the adapter reads, so the item matches
				// the tapped row.
				ChapterItem clickedItem = (ChapterItem) parent.getAdapter()
						.getItem(position);

				// Open the detail screen
				AppConfigHolder.getInstance(CollectionActivity.this)
						.setCurrentItem(clickedItem);
				startActivity(new Intent(CollectionActivity.this, DetailActivity.class));

			}

		});

		CommonUtils.onScreenReady(CollectionActivity.this);

	}

	/**
	 * Makes the list read the count and rows again from AppConfigHolder, picking up added, removed
	 * or changed items.
	 */
	public void refreshAdapter() {
		adapter.notifyDataSetChanged();

	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before the activity is torn down, so none stays attached to a
		// window that is going away.
		hideProgressDialog();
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

		// The Play Store page of this app's own package is set on the +1 button on every resume,
		// with request code 0.
		String url = "https://play.google.com/store/apps/details?id=" + getApplicationContext()
				.getPackageName();
		plusOneButton.initialize(url, 0);
		CommonUtils.onScreenResume(this);
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		CommonUtils.onScreenChange(this);
		super.onBackPressed();
	}

	/**
	 * Binds rows to the shared item list; each row's buttons act on the item stored in their view
	 * tag.
	 */
	public class CollectionAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public CollectionAdapter(final Context context) {
			inflater = ((Activity) context).getLayoutInflater();
		}

		@Override
		public long getItemId(final int position) {
			// The position doubles as the id, so ids are not stable across removals.
			return position;
		}

		@Override
		public Object getItem(final int position) {
			// Reads the shared list at the given index; an index outside it throws.
			return AppConfigHolder.getInstance(CollectionActivity.this).getItems().get(position);
		}

		@Override
		public int getCount() {
			return AppConfigHolder.getInstance(CollectionActivity.this).getItems().size();
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {

			final ViewHolder holder;

			// A row is inflated only when no recycled view is given; its child views are cached in
			// a ViewHolder on the tag, so a reused row skips the lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.chapteritems_row, null);
				holder = new ViewHolder();
				holder.likeButton = (TextView) convertView.findViewById(R.id.likeitem_btn);
				holder.shareButton = (TextView) convertView.findViewById(R.id.shareitem_btn);
				holder.favoriteButton = (TextView) convertView.findViewById(R.id.favitem_btn);
				holder.itemTextView = (TextView) convertView.findViewById(R.id.itemtextview);
				holder.itemLayout = (LinearLayout) convertView
						.findViewById(R.id.item_HolderLL1);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ChapterItem chapterInfo = (ChapterItem) getItem(
					position);

			holder.itemTextView.setText(chapterInfo.question);

			// Listeners read the item from the clicked view's tag rather than the position, so a
			// recycled row acts on the item it is bound to now.
			holder.shareButton.setTag(chapterInfo);
			holder.itemTextView.setTag(chapterInfo);

			// Both the text and the button held in shareButton open the detail screen for the
			// tagged item.
			View.OnClickListener openItemListener = new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					ChapterItem tappedItem = (ChapterItem) v.getTag();
					AppConfigHolder.getInstance(CollectionActivity.this)
							.setCurrentItem(tappedItem);
					startActivity(new Intent(CollectionActivity.this, DetailActivity.class));
				}
			};
			holder.shareButton.setOnClickListener(openItemListener);
			holder.itemTextView.setOnClickListener(openItemListener);

			holder.likeButton.setTag(chapterInfo);
			// Nothing happens when the item is already voted or no network is available.
			View.OnClickListener voteListener = new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					final ChapterItem votedItem = (ChapterItem) v
							.getTag();
					// The voted flag is a string, so "true" in any case counts as voted.
					if (!(votedItem.liked).equalsIgnoreCase("true")) {
						if (CommonUtils.isNetworkAvailable(CollectionActivity.this)) {
							try {

								// The message code decides the outcome: 0 for a failed vote, 1 for
								// a counted one.
								final Handler handler = new Handler() {

									@Override
									public void handleMessage(final Message msg) {

										switch (msg.what) {
											case 0:
												// On failure the item is left unchanged and the
												// button is re-enabled only by the refresh, which
												// rebinds it from the unvoted item.
												hideProgressDialog();
												refreshAdapter();

												MessageUtils.showMessage(CollectionActivity.this,
														getResources().getString(
																R.string.votenotecollected_bntext),
														Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
												break;
											// vote is counted
											case 1:
												hideProgressDialog();
												// The item tapped, even if the row now shows another.
												votedItem.likes++;

												votedItem.liked = "true";
												((TextView) v).setBackgroundResource(
														R.drawable.likeitem_btn_disable);
												((TextView) v).setEnabled(false);
												ContentDatabase.getInstance(
														CollectionActivity.this)
														.updateItem(votedItem);

												MessageUtils.showMessage(CollectionActivity.this,
														getResources().getString(
																R.string.votecollected_bntext),
														Toast.LENGTH_SHORT,
														Gravity.CENTER_VERTICAL);
												refreshAdapter();

												break;
										}

										// The default handling runs after either case.
										super.handleMessage(msg);
									}
								};

								showProgressDialog("Updating your vote...", true);
								// The dialog is closed after a fixed delay, even while the
								// server's answer is still awaited.
								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {

										hideProgressDialog();
									}
								}, 2000);
								// The vote is keyed by the current chapter id and the item id,
								// both turned into strings; a null current chapter throws and is
								// swallowed by the catch below, and nothing is marked. The
								// answer sends handler case 1, which increments the count, marks
								// the item voted, disables the button, persists the item and
								// refreshes the list; a failed vote sends case 0.
								VoteService.getInstance(CollectionActivity.this).submitVote(
										CollectionActivity.this, new ResultCallback<String>() {
											@Override
											public void onResult(String answer, String... args) {
												// Any non-null answer, whatever its content, counts
												// as success; null counts as failure.
												handler.sendEmptyMessage(answer != null ? 1 : 0);
											}
										},
										(AppConfigHolder.getInstance(CollectionActivity.this)
												.getCurrentCategory().id) + "", votedItem.id + "", "true");
								// The dialog is cancelable, so the button stays disabled until
								// the answer, and the vote isn't sent twice.
								v.setEnabled(false);

							}
							catch (Exception ex) {
								ex.printStackTrace();
							}

						}

					}

				}
			};

			// The listener is set on every bind, because a reused row may still hold one from its
			// last item.
			holder.likeButton.setOnClickListener(voteListener);

			// Enabled state and background are set on every bind, since a recycled row keeps the
			// state of the item it showed before.
			if ((chapterInfo.liked).equalsIgnoreCase("true")) {
				holder.likeButton.setEnabled(false);
				holder.likeButton.setBackgroundResource(R.drawable.likeitem_btn_disable);
			}
			else {
				holder.likeButton.setEnabled(true);
				holder.likeButton.setBackgroundResource(R.drawable.likeitem_btn_normal);
			}

			// The count is shown as the button's text.
			holder.likeButton.setText(chapterInfo.likes + "");

			holder.favoriteButton.setTag(chapterInfo);

			// Toggles the item's favorite flag, updates the icon, saves the item and shows a short
			// message.
			View.OnClickListener favoriteListener = new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					final ChapterItem favoriteItem = (ChapterItem) v.getTag();
					// Any value other than "true", in any case, counts as not favorite, so the tap
					// marks it.
					if (!(favoriteItem.favorite).equalsIgnoreCase("true")) {
						favoriteItem.favorite = "true";

						((TextView) v).setCompoundDrawablesWithIntrinsicBounds(
								CommonUtils.getDrawable(CollectionActivity.this,
										R.drawable.fav_undo_selector_button), null, null, null);

						ContentDatabase.getInstance(CollectionActivity.this).updateItem(favoriteItem);

						MessageUtils
								.showMessage(CollectionActivity.this, getResources().getString(
										R.string.favadded_bntext), Toast.LENGTH_SHORT,
										Gravity.CENTER_VERTICAL);
					}
					else {
						favoriteItem.favorite = "false";

						((TextView) v).setCompoundDrawablesWithIntrinsicBounds(
								CommonUtils.getDrawable(CollectionActivity.this,
										R.drawable.fav_do_selector_button), null, null, null);

						ContentDatabase.getInstance(CollectionActivity.this).updateItem(favoriteItem);

						MessageUtils
								.showMessage(CollectionActivity.this, getResources().getString(
										R.string.favremoved_bntext), Toast.LENGTH_SHORT,
										Gravity.CENTER_VERTICAL);

						// Inside the favorites category, an item taken off favorites also leaves
						// the shared list; with 5 favorites shown, the refresh below leaves 4
						// rows.
						if (AppConfigHolder
								.getInstance(CollectionActivity.this).getCurrentCategory().id
								== Constants.FAVORITES_ID) {
							AppConfigHolder.getInstance(CollectionActivity.this)
									.getItems().remove(favoriteItem);

						}

					}
					// The refresh rebinds every row, so icons and counts match the items after the
					// change.
					refreshAdapter();

				}
			};

			holder.favoriteButton.setOnClickListener(favoriteListener);

			// The icon is set from the flag on every bind, for the same recycling reason as the
			// vote button.
			if ((chapterInfo.favorite).equalsIgnoreCase("true")) {
				holder.favoriteButton
						.setCompoundDrawablesWithIntrinsicBounds(CommonUtils.getDrawable(
								CollectionActivity.this,
								R.drawable.fav_undo_selector_button), null, null, null);
			}
			else {
				holder.favoriteButton
						.setCompoundDrawablesWithIntrinsicBounds(CommonUtils.getDrawable(
								CollectionActivity.this,
								R.drawable.fav_do_selector_button), null, null, null);
			}

			return convertView;
		}

		/**
		 * Child views of one row, found once when the row is inflated and reused on every bind of
		 * that row.
		 */
		class ViewHolder {
			protected TextView itemTextView;
			protected LinearLayout itemLayout;
			protected TextView likeButton;
			protected TextView shareButton;
			protected TextView favoriteButton;
		}

	}

}
