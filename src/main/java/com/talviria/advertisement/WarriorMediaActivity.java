/*
 * Plays the chosen rewarded-ad video full screen and turns watch time into a reward callback on
 * WarriorRewardedAd. bindComponent loads the current ad's raw video, and the first prepare seeks
 * to the saved position. The seek-complete listener then starts a CountDownTimer for the remaining
 * time, and when that timer finishes the reward is granted. Mute and lifecycle pauses record the
 * position and cancel the timer, and unmute or resume start a fresh timer for duration minus that
 * position. onDestroy sends the close callback unless btn_close already sent it.
 */
package com.talviria.advertisement;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.talviria.R;

public class WarriorMediaActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "WarriorMediaActivity";

    /**
     * Static handle to the most recently created instance; onDestroy clears it only when it still
     * points at this instance, so a late destroy of an older activity does not erase a newer one.
     */
    private static WarriorMediaActivity m_Inst = null;

    private VideoView m_VideoView;
    /**
     * Total length in ms, read once in the prepared listener; every restarted countdown subtracts
     * the saved position from it.
     */
    private int m_VideoDuration = 0;
    private boolean m_IsPlaying = false;
    /**
     * Playback position in ms saved by onPause and the mute button, used as the first seek target
     * and as the countdown offset: a 30000 duration with 12000 saved gives an 18000 ms timer.
     */
    private int m_PosOfVideoWhenPaused = 0;
    /**
     * Set when btn_close has already sent the close callback, so onDestroy does not send it a
     * second time.
     */
    private boolean m_IsClickClose = false;
    /**
     * Null until the first seek completes; the pause and resume paths test it so no reward timer
     * starts before playback has really begun.
     */
    private CountDownTimer m_CountDownTimer;
    private MediaPlayer m_MediaPlayer; 

    private void bindComponent() {
        m_VideoView = findViewById(R.id.warrior_reward_ad_show);
        // 设置视频文件路径
        WarriorRewardedAdData.RewardedAdInfo rewardedAdInfo = WarriorRewardedAdData.getInstance().getCurrentAdInfo();
        // Builds an android.resource URI from the package name and the ad's raw resource id, so
        // the video is read from the APK's resources.
        Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + rewardedAdInfo.rawId);

        m_VideoView.setVideoURI(video);

        MediaController mediaController = new MediaController(this);
        // The controller is attached but hidden, so the viewer gets no seek bar to skip ahead
        // with.
        mediaController.setVisibility(View.INVISIBLE);
        m_VideoView.setMediaController(mediaController);

        //播放准备完毕
        m_VideoView.setOnPreparedListener(mediaPlayer -> {
            Toast.makeText(WarriorMediaActivity.this, "onPrepared", Toast.LENGTH_SHORT).show();

            // Every completed seek resumes playback and restarts the countdown from the saved
            // position; initCountDown cancels any timer that is already running.
            mediaPlayer.setOnSeekCompleteListener(player -> {
                m_VideoView.resume();
                // 只播放剩余时长
                initCountDown(m_VideoDuration - m_PosOfVideoWhenPaused);
            });

            m_VideoView.start();
            m_VideoDuration = m_VideoView.getDuration();
            Log.e(TAG, "时长:" + mediaPlayer.getDuration());
            Log.e(TAG, "pos:" + m_PosOfVideoWhenPaused);

            // Kept so the mute buttons can set the volume, since VideoView has no volume setter of
            // its own.
            m_MediaPlayer = mediaPlayer;

            // The completion of this seek is what triggers the seek-complete listener and so
            // creates the first timer.
            m_VideoView.seekTo(m_PosOfVideoWhenPaused);

            // Clearing the listener keeps a later prepare from seeking again and starting a second
            // countdown.
            m_VideoView.setOnPreparedListener(null);
        });

        // 播放完毕回调
        m_VideoView.setOnCompletionListener(mediaPlayer -> {
        });

        // 设置播放过程中的错误信息回调
        m_VideoView.setOnErrorListener((mediaPlayer, what, extra) -> {
            // Reports the failure before finishing; onDestroy then also sends the close callback,
            // because m_IsClickClose is still false.
            WarriorRewardedAd.getInstance().adFailedCallback("播放失败");
            finish();
            return false;
        });
    }

    /**
     * Cancels any running timer and starts one lasting duration ms that ticks every 100 ms; the
     * reward is granted in onFinish, so the timer has to be cancelled whenever playback stops.
     */
    private void initCountDown(int duration) {
        if (m_CountDownTimer != null) {
            m_CountDownTimer.cancel();
        }
        m_CountDownTimer = new CountDownTimer(duration, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
            }

            @Override
            public void onFinish() {
                Log.e(TAG, "tick finish");
                WarriorRewardedAd.getInstance().adRewardCallback();
            }
        }.start();
    }

    /**
     * Overriding without calling super makes the back key do nothing, so it cannot dismiss the ad.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_close) {
            // 主动关闭
            m_IsClickClose = true;

            WarriorRewardedAd.getInstance().adCloseCallback();
            finish();
        } else if (view.getId() == R.id.btn_audio_close) {
            //播放暂停
            m_VideoView.pause();
            // The reward countdown stops with the video and goes on from here when it plays again.
            if (m_CountDownTimer != null) {
                // The position is saved only once a timer exists; before the first seek completes,
                // muting just pauses the video.
                m_PosOfVideoWhenPaused = m_VideoView.getCurrentPosition();
                m_CountDownTimer.cancel();
            }

            if(m_MediaPlayer!=null){
                // Muting also pauses playback, so the zero volume and the cancelled timer together
                // halt the reward clock.
                m_MediaPlayer.setVolume(0,0);
            }
        } else if (view.getId() == R.id.btn_audio_open) {
            // Restarts the timer only if one existed and the video was stopped, so a tap while it
            // plays does not reset the remaining time.
            if (m_CountDownTimer != null && !m_VideoView.isPlaying()) {
                initCountDown(m_VideoDuration - m_PosOfVideoWhenPaused);
            }
            m_VideoView.start();

            if(m_MediaPlayer!=null){
                m_MediaPlayer.setVolume(1,1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.warrior_reward_ad_activity);

        m_PosOfVideoWhenPaused = 0;
        m_Inst = this;
        m_IsClickClose = false;
        m_IsPlaying = false;

        bindComponent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(!m_IsClickClose){
            WarriorRewardedAd.getInstance().adCloseCallback();
        }

        if (m_Inst == this) {
            m_Inst = null;
        }
        Log.e(TAG, "onDestroy");
        Toast.makeText(this, "onDestroy", Toast.LENGTH_LONG).show();

        // Stops playback, drops the listeners and releases the view so that no callback reaches a
        // finished activity.
        if (m_VideoView != null) {
            m_VideoView.stopPlayback();
            m_VideoView.setOnCompletionListener(null);
            m_VideoView.setOnPreparedListener(null);
            m_VideoView.setOnErrorListener(null);
            m_VideoView.suspend();
            m_VideoView = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (m_VideoView != null) {
            // Saved before pausing, so onResume and the next countdown both start from the same
            // point.
            m_PosOfVideoWhenPaused = m_VideoView.getCurrentPosition();
            Log.e(TAG, "pause , pos : " + m_PosOfVideoWhenPaused);
            if (m_VideoView.canPause()) {
                Toast.makeText(this, "onPause", Toast.LENGTH_LONG).show();
                m_VideoView.pause();
            }

            // 计时器在首次跳转完成后才创建
            if (m_CountDownTimer != null) {
                // Cancelling keeps the reward from firing in the background. onResume starts a
                // new countdown for the time that is left.
                m_CountDownTimer.cancel();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (m_VideoView != null) {
            m_VideoView.start();
            // The prepared listener ran once already, so no seek restarts the countdown.
            if (m_CountDownTimer != null) {
                initCountDown(m_VideoDuration - m_PosOfVideoWhenPaused);
            }
        }

        Toast.makeText(this, "onResume", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Toast.makeText(this, "onStop", Toast.LENGTH_LONG).show();
        Log.e(TAG, "enter Stop");
    }
}
