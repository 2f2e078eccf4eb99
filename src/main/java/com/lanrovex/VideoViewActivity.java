/*
 * Plays the current item's video in a VideoView with media controls attached. The "video-" prefix
 * is cut from the item's content and the rest is parsed as the video URI. Playback starts once the
 * player is prepared, and it is stopped when the screen is destroyed.
 */
package com.lanrovex;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lanrovex.utils.AppConfigHolder;
import com.rmstudio.rules_of_exercise.R;

/** Plays the URL of a "video-URL" item in a VideoView with the standard media controls. */
public class VideoViewActivity extends BaseActivity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoview);
        WebViewActivity.setupHeader(this);
        String content = AppConfigHolder.getInstance(this).getPageData().content;
        videoView = (VideoView) findViewById(R.id.videoview);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoView.start();
            }
        });
        videoView.setVideoURI(Uri.parse(content.substring("video-".length()).trim()));
    }

    @Override
    protected void onDestroy() {
        videoView.stopPlayback();
        super.onDestroy();
    }
}
