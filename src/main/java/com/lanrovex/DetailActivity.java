/*
 * Shows one question at a time from the item list held by AppConfigHolder, with previous/next
 * paging, an answer reveal gated by a five-second timer, like voting through VoteService, favorite
 * toggling, sharing and a store rating link. onCreate picks a layout from whether the first item
 * has an answer, then setupViews wires every button and shows the item matching the page data.
 * showQuestion redraws the text, the button states and the timer each time currentIndex changes.
 * Click handlers share currentIndex, timerFinished, progressDialog and the view fields, and vote
 * results return to the UI thread through a Handler.
 */
package com.lanrovex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.NativeAdView;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.plus.PlusOneButton;
import com.libwork.libcommon.CommonUtils;
import com.libwork.libcommon.NativeAdLoader;
import com.libwork.libcommon.PrefsManager;
import com.libwork.libcommon.ResultCallback;
import com.libwork.libcommon.VoteService;
import com.libwork.libcommon.data.ContentDatabase;
import com.libwork.libcommon.db.model.ChapterItem;
import com.rmstudio.rules_of_exercise.R;
import com.lanrovex.utils.AppConfigHolder;
import com.lanrovex.utils.ClipboardHelper;
import com.lanrovex.utils.MessageUtils;
import com.lanrovex.utils.ShareHelper;

public class DetailActivity extends BaseActivity {

    /**
     * Enabled or disabled by showQuestion against the list bounds, so paging cannot step past
     * either end.
     */
    TextView prevButton;
    TextView nextButton;
    private CountDownTimer answerTimer;
    /**
     * Reset to false for every shown question and set true by the timer's onFinish; the see-answer
     * click reads it to decide whether the warning dialog comes first.
     */
    private volatile boolean timerFinished=false;
    /**
     * Holds the one progress dialog on screen, or null when none is shown.
     */
    private ProgressDialog progressDialog =null;
    /**
     * Any dialog still open is dismissed first, so calling this twice leaves one spinner, not two.
     */
    public void showProgress(String message,boolean cancelable) {
        if(progressDialog!=null) {
            progressDialog.dismiss();
            progressDialog =null;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    /**
     * The null check makes repeat calls do nothing; the 2000 ms runnable, the vote handler and
     * onDestroy may all call this for one dialog.
     */
    public void hideProgress() {
        if(progressDialog!=null) {
            progressDialog.dismiss();
            progressDialog =null;
        }
    }

    /**
     * Found only inside a try in setupViews, because the layout without answers may lack this
     * button.
     */
    TextView seeAnswerButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
            // If item 0 has a non-empty answer, the answer layout is used, otherwise the plain
            // one. Any exception, such as get(0) on an empty list, also falls back to the answer
            // layout.
            if(AppConfigHolder.getInstance(this).getItems().get(0).answer!=null && AppConfigHolder.getInstance(this).getItems().get(0).answer.length()>0) {
                setContentView(R.layout.chapter_item_detail_screen_ans);
            } else {
                setContentView(R.layout.chapter_item_detail_screen);
            }
        }catch (Exception e){
            setContentView(R.layout.chapter_item_detail_screen_ans);
        }

        // Must follow setContentView, since setupViews looks up every view in the chosen layout.
        setupViews();
        CommonUtils.onScreenChange(this);
    }

    private PlusOneButton plusOneButton;

    public void setupViews(){
        try{
            // Banner setup or loading failures are swallowed so the screen still opens without
            // ads.
            getAdManager().setupBanner(this, AdSize.SMART_BANNER, null, findViewById(R.id.adHolder), null);
            getAdManager().loadAds();
        }catch(Exception e){

        }

        final View backBtn = findViewById(R.id.backbtn);
        backBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        plusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);
        View contentView=findViewById(R.id.chapter_item_detail);

        questionView=(TextView) contentView.findViewById(R.id.questionTextView);

        // In the layout without answers this field can end up null; showQuestion wraps its use of
        // it in a try, so that does not stop the screen.
        try{
            answerView=(TextView) contentView.findViewById(R.id.answerTextView);
        } catch(Exception e){

        }
        currentQuestionView=(TextView) contentView.findViewById(R.id.currentqtv);

        contentView.findViewById(R.id.det_shareitem_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Joins the shown question, the GPLUS_URL preference and the GPLUS_TAG preference
                // with spaces, each preference falling back to a string resource, e.g. "Question
                // text <url> <tag>".
                final String sharingText = (questionView.getText().toString() + " " + PrefsManager.getInstance(DetailActivity.this).getString("GPLUS_URL", getResources().getString(R.string.apphttp_url)) + " " + PrefsManager.getInstance(DetailActivity.this).getString("GPLUS_TAG", getResources().getString(R.string.defaulttag)));
                // The text is put on the clipboard and a toast shown before the share dialog
                // opens.
                ClipboardHelper.getInstance().copyText(DetailActivity.this, sharingText);
                MessageUtils.showMessage(DetailActivity.this, getResources().getString(R.string.copyandshare_bntext), Toast.LENGTH_LONG);

                ShareHelper.showShareDialog(DetailActivity.this, sharingText,new ResultCallback<String>() {
                    @Override
                    public void onResult(String message,String... urls) {

                        // A null message sends nothing; otherwise the chosen text goes out as a
                        // plain-text ACTION_SEND through a chooser.
                        if(message!=null){
                            final Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, CommonUtils.getShareSubject(DetailActivity.this));
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            sendIntent.setType("text/plain");


                            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
                        }
                    }
                });

            }
        });
        contentView.findViewById(R.id.det_appshareitem_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {

                try{
                    // Any failure while sharing the app is swallowed and the click does nothing.
                    ShareHelper.shareApp(DetailActivity.this);
                } catch(Exception e){
                }

            }
        });
        contentView.findViewById(R.id.det_rateitem_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The flag is stored before the store URL is opened, so it is set even if opening
                // fails.
                PrefsManager.getInstance(DetailActivity.this).putBoolean("USER_RATE_GIVEN",true);
                try{
                    // The package name fills the placeholder in the market URL format string.
                    CommonUtils.openUrl(DetailActivity.this, String.format(getString(R.string.appirator_market_url),getApplicationContext().getPackageName()));

                }catch(Exception e){
                }
            }
        });
        likeButton=(TextView) contentView.findViewById(R.id.det_likeitem_btn);
        likeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Ignores the click while currentIndex is outside the list, e.g. -1 when the page
                // data was not found.
                if(!(AppConfigHolder.getInstance(DetailActivity.this).getItems().size()>currentIndex && currentIndex>=0)){
                    return;
                }
                // liked is a string; an item already marked "true", in any case, is not voted
                // again.
                if(AppConfigHolder.getInstance(DetailActivity.this).getItems().get(currentIndex).liked.equalsIgnoreCase("true")){
                    return;
                }
                // Without a network the click does nothing and shows no message.
                if(CommonUtils.isNetworkAvailable(DetailActivity.this)) {
                    try {
                        // The liked item and its index are kept from the click, so moving to
                        // another question before the answer arrives changes nothing there.
                        final int likedIndex = currentIndex;
                        final ChapterItem likedItem = AppConfigHolder.getInstance(DetailActivity.this).getItems().get(currentIndex);
                        // Created with no looper argument on the UI thread, so it runs on the main
                        // looper and can touch views whatever thread calls the vote callback.
                        final Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // Message 1 records the like locally: it adds one to likes, marks
                                // the item liked, disables the button while that item is shown and
                                // writes the item to the database. Message 0 re-enables the button
                                // and shows the "not collected" toast.
                                switch (msg.what) {
                                    case 1:
                                        hideProgress();
                                        likedItem.likes = likedItem.likes + 1;
                                        likedItem.liked = "true";
                                        // The item is updated either way; the button changes only
                                        // if its question is still shown. Liking item 3 then
                                        // moving to 4 leaves 4's button alone, and showQuestion
                                        // draws item 3 as liked on return, since likedItem is the
                                        // list's own object.
                                        if (likedIndex == currentIndex) {
                                            likeButton.setBackgroundResource(R.drawable.likeitem_btn_disable);
                                            likeButton.setEnabled(false);
                                            likeButton.setText(likedItem.likes + "");
                                        }
                                        // Saves the new like count and liked flag so they persist.
                                        ContentDatabase.getInstance(DetailActivity.this).updateItem(likedItem);
                                        MessageUtils.showMessage(DetailActivity.this, getResources().getString(R.string.votecollected_bntext), Toast.LENGTH_SHORT ,Gravity.CENTER_VERTICAL);
                                        break;
                                    case 0:
                                        hideProgress();
                                        // On failure the button is re-enabled only for the same
                                        // question; another question's button was already set by
                                        // showQuestion.
                                        if (likedIndex == currentIndex) {
                                            likeButton.setEnabled(true);
                                        }
                                        MessageUtils.showMessage(DetailActivity.this, getResources().getString(R.string.votenotecollected_bntext), Toast.LENGTH_SHORT,Gravity.CENTER_VERTICAL);
                                        break;
                                }
                                super.handleMessage(msg);
                            }
                        };

                        // The server's answer sends message 1, or 0 when the vote failed. The
                        // dialog is closed after 2000 ms even while the answer is still awaited.
                        new Handler().postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgress();
                                    }
                                },
                                2000);
                        showProgress("Updating your vote...",true);
                        // The vote is sent with the current category id, the item id and "true",
                        // all converted to strings.
                        VoteService.getInstance(DetailActivity.this).submitVote(DetailActivity.this, new ResultCallback<String>() {
                            @Override
                            public void onResult(String answer, String... args) {
                                // A non-null answer counts as success (message 1), a null one as
                                // failure (message 0).
                                handler.sendEmptyMessage(answer != null ? 1 : 0);
                            }
                        }, (AppConfigHolder.getInstance(DetailActivity.this).getCurrentCategory().id + ""), (likedItem.id + ""), "true");
                        // The dialog is cancelable, so the button stays disabled until the answer
                        // arrives, and the vote isn't sent twice.
                        likeButton.setEnabled(false);



                    } catch (Exception e) {
                        // Any exception is printed and the button is left as it was.
                        e.printStackTrace();
                    }
                }


            }
        });
        // Its click listener is replaced in every showQuestion call, so it always acts on the
        // shown item.
        favButton=(TextView) contentView.findViewById(R.id.det_favitem_btn);


        nextButton=(TextView) contentView.findViewById(R.id.next_btn);
        prevButton=(TextView) contentView.findViewById(R.id.prev_btn);

        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Screen-change and screen-ready hooks run first, then the index moves by one.
                // showQuestion disables next at the last index, so for 10 items next is off at
                // index 9.
                CommonUtils.onScreenChange(DetailActivity.this);
                CommonUtils.onScreenReady(DetailActivity.this);
                currentIndex++;
                showQuestion(currentIndex);
            }
        });
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Mirrors next: prev is disabled at index 0 or below, so the index does not go
                // further negative through this button.
                CommonUtils.onScreenChange(DetailActivity.this);
                CommonUtils.onScreenReady(DetailActivity.this);
                currentIndex--;
                showQuestion(currentIndex);
            }
        });

        try{
            // Inside a try because the plain layout may not have this button.
            seeAnswerButton=(TextView) contentView.findViewById(R.id.seeans_btn);
            seeAnswerButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Until five seconds pass on a question, a tap opens a warning dialog with a
                    // native ad; after that it reveals the answer directly.
                    if(!timerFinished) {
                        LayoutInflater inflater = getLayoutInflater();
                        View dialogLayout = inflater.inflate(R.layout.warning_dialog, null);

                        try{
                            // Ad loading errors are swallowed; the dialog is shown whether or not
                            // an ad loads.
                            NativeAdLoader adLoader =new NativeAdLoader();
                            adLoader.setEnabled(true);
                            adLoader.setAdType(NativeAdView.Type.HEIGHT_120);
                            adLoader.setPlacementId(getString(R.string.fb_common_dialog_banner_ad_id));
                            adLoader.load((LinearLayout) dialogLayout.findViewById(R.id.adFrameLayoutHolder), DetailActivity.this,new NativeAdLoader.Callback() {
                                @Override
                                public void onAdResult(final boolean adLoaded, final View nativeAdView) {
                                    if(!adLoaded){
                                        // When the native ad fails, a fallback ad is shown in its
                                        // place.
                                        ShareHelper.showFallbackAd(DetailActivity.this,nativeAdView);

                                    }
                                }
                            });

                        }catch(Exception e){
                        }

                        final Dialog dialog = new Dialog(DetailActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(dialogLayout);
                        Button seeAnsBtn= (Button) dialogLayout.findViewById(R.id.seeanswerbtn);
                        seeAnsBtn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Only hides-to-shows; a visible answer stays as it is.
                                if(answerView.getVisibility()== View.INVISIBLE) {
                                    answerView.setVisibility(View.VISIBLE);
                                }
                                dialog.dismiss();
                            }
                        });
                        Button waitMoreBtn=(Button) dialogLayout.findViewById(R.id.waitmorebtn);
                        waitMoreBtn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Only closes the dialog; the timer keeps running, so a later tap
                                // may skip the dialog.
                                dialog.dismiss();
                            }
                        });
                        dialog.show();

                    } else {
                        if(answerView.getVisibility()==View.INVISIBLE) {
                            answerView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        } catch(Exception e){

        }

        // The content layout has its own back button, wired the same way as the one found on the
        // activity.
        final View contentBackBtn = contentView.findViewById(R.id.backbtn);
        contentBackBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // List.indexOf gives -1 when the page data is not in the list; showQuestion then disables
        // prev, sets next and returns before drawing, and one next tap moves to index 0.
        currentIndex=AppConfigHolder.getInstance(this).getItems().indexOf(AppConfigHolder.getInstance(this).getPageData());
        showQuestion(currentIndex);
        final LinearLayout smallPromoHolder=(LinearLayout) contentView.findViewById(R.id.content_HolderLL2);
        final View contentHolder=contentView.findViewById(R.id.content_HolderLL);
        // The heights are read after layout, since measured heights are zero before the first
        // layout pass.
        CommonUtils.runAfterLayout(contentHolder,new Runnable() {
            @Override
            public void run() {
                final int h1=contentHolder.findViewById(R.id.content_HolderLL1).getMeasuredHeight();
                final int h2=contentHolder.findViewById(R.id.content_HolderLL2).getMeasuredHeight();
                // swap the heights so the first holder gets the taller one
                if(h2>h1){
                    LayoutParams params=(LayoutParams) contentHolder.findViewById(R.id.content_HolderLL2).getLayoutParams();
                    params.height=h1;
                    contentHolder.findViewById(R.id.content_HolderLL2).setLayoutParams(params);

                    params=(LayoutParams)  contentHolder.findViewById(R.id.content_HolderLL1).getLayoutParams();
                    params.height=h2;
                    contentHolder.findViewById(R.id.content_HolderLL1).setLayoutParams(params);
                }
                try{
                    // The small promo is shown only when the first item has no answer, i.e. with
                    // the plain layout.
                    boolean processPromo=true;
                    if(AppConfigHolder.getInstance(DetailActivity.this).getItems().get(0).answer!=null && AppConfigHolder.getInstance(DetailActivity.this).getItems().get(0).answer.length()>0) {
                        processPromo=false;
                    }
                    if(processPromo) {
                        // Uses LL2's height as measured before any swap; at 80 the holder is made
                        // invisible, keeping its space.
                        if (h2 > 100) {
                            getAdManager().showPromo(smallPromoHolder, R.layout.smallpromo_itemlayout, View.GONE);
                        } else {
                            smallPromoHolder.setVisibility(View.INVISIBLE);
                        }
                    }
                }catch(Exception e){

                }
            }
        });
        // Marks the screen ready once all views are wired and the first question is shown.
        CommonUtils.onScreenReady(DetailActivity.this);
    }

    /**
     * Index into AppConfigHolder's items; it can be -1 or out of range, which showQuestion checks
     * before drawing.
     */
    int currentIndex;

    /**
     * Every call passes currentIndex as index; the button states use currentIndex while the drawn
     * content uses index.
     */
    private void showQuestion(final int index) {

        // the answer can be shown without the warning dialog once this timer has finished
        try{
            // The earlier question's timer is cancelled so its onFinish cannot mark the new
            // question's answer as free to see.
            if(answerTimer!=null){
                answerTimer.cancel();
            }
            timerFinished=false;
            // Runs 5000 ms in total; the 1000 ms ticks do nothing.
            answerTimer= new CountDownTimer(5000, 1000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    timerFinished=true;
                }
            }.start();
        } catch(Exception e){

        }

        // Button states are set before the range check, so an out-of-range index still leaves
        // paging usable.
        if(currentIndex<=0)
            prevButton.setEnabled(false);
        else prevButton.setEnabled(true);

        if(currentIndex>=AppConfigHolder.getInstance(this).getItems().size()-1)
            nextButton.setEnabled(false);
        else nextButton.setEnabled(true);


        // An out-of-range index returns here, leaving the previous question's text on screen.
        if(index<0 || index>AppConfigHolder.getInstance(this).getItems().size()-1){
            return;
        }


        // Shows the 1-based position, formatted by MessageUtils.formatNumber, and the category
        // title, e.g. index 0 gives "[ 1 ] " followed by the title.
        currentQuestionView.setText("[ " + MessageUtils.formatNumber(""+(currentIndex+1),false) + " ] " + AppConfigHolder.getInstance(this).getCurrentCategory().title);
        // Questions that CommonUtils.isHtml accepts are rendered through Html.fromHtml; others are
        // shown as plain text.
        if(CommonUtils.isHtml(AppConfigHolder.getInstance(this).getItems().get(index).question)){
            questionView.setText(Html.fromHtml(AppConfigHolder.getInstance(this).getItems().get(index).question));
        } else {
            questionView.setText(AppConfigHolder.getInstance(this).getItems().get(index).question);
        }

        try{
            // Each new question starts with its answer hidden until the see-answer button reveals
            // it.
            answerView.setVisibility(View.INVISIBLE);
            answerView.setText(AppConfigHolder.getInstance(this).getItems().get(index).answer);
        }catch(Exception e){

        }
        // The like button is disabled and greyed for liked items, and its text is always the like
        // count.
        if(AppConfigHolder.getInstance(this).getItems().get(index).liked.equalsIgnoreCase("true")){
            likeButton.setEnabled(false);
            likeButton.setBackgroundResource(R.drawable.likeitem_btn_disable);
        } else {
            likeButton.setEnabled(true);
            likeButton.setBackgroundResource(R.drawable.likeitem_btn_normal);
        }
        likeButton.setText(AppConfigHolder.getInstance(this).getItems().get(index).likes + "");

        // Captures this call's index; each showQuestion replaces the listener, so a tap toggles
        // the question now shown.
        final OnClickListener favListener=new OnClickListener() {
            @Override
            public void onClick(final View v) {
                ChapterItem item= AppConfigHolder.getInstance(DetailActivity.this).getItems().get(index);
                // favorite is a string toggled between "true" and "false"; each toggle swaps the
                // icon, saves the item and shows a toast.
                if(!item.favorite.equalsIgnoreCase("true")){
                    item.favorite="true";
                    ((TextView)v).setCompoundDrawablesWithIntrinsicBounds(CommonUtils.getDrawable(DetailActivity.this, R.drawable.fav_undo_selector_button), null, null, null);
                    ContentDatabase.getInstance(DetailActivity.this).updateItem(item);
                    MessageUtils.showMessage(DetailActivity.this,
                            getResources().getString(R.string.favadded_bntext),
                            Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
                } else {
                    item.favorite="false";
                    ((TextView)v).setCompoundDrawablesWithIntrinsicBounds(CommonUtils.getDrawable(DetailActivity.this, R.drawable.fav_do_selector_button), null, null, null);
                    ContentDatabase.getInstance(DetailActivity.this).updateItem(item);
                    MessageUtils.showMessage(DetailActivity.this,
                            getResources().getString(R.string.favremoved_bntext),
                            Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
                }
            }
        };
        favButton.setOnClickListener(favListener);

        // The "do" icon means not yet a favorite, the "undo" icon means already one.
        if(AppConfigHolder.getInstance(DetailActivity.this).getItems().size()>index && index>=0
                && !AppConfigHolder.getInstance(DetailActivity.this).getItems().get(index).favorite.equalsIgnoreCase("true")){
            favButton.setCompoundDrawablesWithIntrinsicBounds(CommonUtils.getDrawable(this, R.drawable.fav_do_selector_button), null, null, null);
        } else {
            favButton.setCompoundDrawablesWithIntrinsicBounds(CommonUtils.getDrawable(this, R.drawable.fav_undo_selector_button), null, null, null);
        }
    }
    private TextView likeButton ;
    private TextView favButton ;

    private TextView questionView;

    private TextView answerView;
    private TextView currentQuestionView;
    @Override
    protected void onDestroy() {
        // Closes any open progress dialog before the activity is destroyed.
        hideProgress();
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
        // Re-initialised on every resume with the app's store page URL and request code 0.
        plusOneButton.initialize("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName(), 0);
        CommonUtils.onScreenResume(this);
        super.onResume();
    }
    @Override
    public void onBackPressed() {
        // Reports the screen change before the normal back handling closes the activity.
        CommonUtils.onScreenChange(this);
        super.onBackPressed();
    }
}
