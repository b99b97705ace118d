/*
 * Shows a small muted, looping video ad in a box laid over an activity's content, and opens a
 * configured conversion URL when the video is touched. One shared instance comes from getInstance.
 * init(activity) must run first: it builds the views hidden, loads the bundled video and registers
 * the touch handler, and until it completes show and hide only log. show sizes, positions and
 * reveals the box, while hide makes it invisible but leaves it attached. A touch calls the
 * optional AdListener and then starts a view intent for the URL, formatted with the advertising
 * ID.
 */
package com.talviria.littleSquareAd;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.safedk.android.utils.Logger;
import com.talviria.R;
import com.talviria.common.AdvertisingIdClient;
import com.talviria.core.WarriorGame;

public class WarriorLittleSquareAd {    
    
    private static final String TAG         = "WarriorLittleSquareAd";
    /**
     * Created lazily by getInstance and held in a static field, so every caller shares one ad
     * overlay.
     */
    private static WarriorLittleSquareAd m_Inst = null;
    
    /**
     * Set only as the last step of init; while it is false, show and hide refuse to act and dip2px
     * returns 0.
     */
    private boolean             m_IsInited  = false;
    private VideoView           m_VideoView;
    /**
     * Host activity whose content view owns the overlay; calling init with a different activity
     * rebinds this field and builds a fresh set of views.
     */
    private Activity            m_BindActivity = null; 
    private AdListener          m_AdListener;
    
    private RelativeLayout      m_LayoutContainer = null;
    
    /**
     * Builds the container and video view and adds them to android.R.id.content, so m_BindActivity
     * must be set first. On the first init the sizes here go through dip2px while m_IsInited is
     * still false, so they come out as 0 px until show() replaces the params.
     */
    private void bindView(){
        // bind base view
        m_LayoutContainer = new RelativeLayout(m_BindActivity);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(dip2px(80f), dip2px(96f));
            containerParams.gravity = Gravity.RIGHT | Gravity.TOP;
            containerParams.setMargins(0, dip2px(50f), dip2px(50f), 0);        // px 设置marin 是按照FrameLayout.LayoutParams进行设置的
        m_LayoutContainer.setLayoutParams(containerParams);
        m_LayoutContainer.setBackgroundResource(R.drawable.warrior_little_ad_bg);
        // bind video view
        m_VideoView = new VideoView(m_BindActivity);
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            // These margins are raw pixels, not converted with dip2px, and they leave a frame of
            // the background drawable visible around the video, widest at the bottom.
            videoParams.setMargins(16, 12, 16, 36);
        m_VideoView.setLayoutParams(videoParams);
        m_LayoutContainer.addView(m_VideoView);
        // show container
        ViewGroup contentContainer = m_BindActivity.findViewById(android.R.id.content);
        // android.R.id.content is a FrameLayout, which is why the container uses
        // FrameLayout.LayoutParams; its gravity and margins place the box on top of the activity's
        // existing views.
        contentContainer.addView(m_LayoutContainer);
    }
    
    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: at density 2.75, 80 dp gives
     * 220.5 and so 220 px, and 96 dp gives 264.5 and so 264 px.
     */
    private int dip2px(float dpValue) {
        if(!m_IsInited) {
            return 0;
        }
        final float scale = m_BindActivity.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    
    public static WarriorLittleSquareAd getInstance() {
        if(m_Inst == null) {
            m_Inst = new WarriorLittleSquareAd();
        }
        return m_Inst;
    }
    
    private void loadVideoRes(){
        // Plays the raw resource bundled in this app, addressed by package name and resource id.
        Uri resUri = Uri.parse("android.resource://"+ m_BindActivity.getPackageName() + "/" + R.raw.reward_ad_1);
        m_VideoView.setVideoURI(resUri);
        
        MediaController mediaController = new MediaController(m_BindActivity);
        // The controller is attached but hidden, so no playback controls appear over the ad.
        mediaController.setVisibility(View.INVISIBLE);
        m_VideoView.setMediaController(mediaController);

        m_VideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {

                    }
                });

                // Playback starts only once the media is prepared; looping at zero volume makes
                // the ad repeat silently.
                mp.setLooping(true);
                mp.setVolume(0,0);
                m_VideoView.start();
            }
        });

        m_VideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false leaves the error to VideoView's default handling.
                return false;
            }
        });

        m_VideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

            }
        });
    }
    
    // 打开链接
    private void openAppsflyerURL() {
        // The configured value is used as a String.format pattern with the advertising ID as its
        // one argument.
        String adURL = WarriorGame.getInstance().getGameConfig("warrior_littleAd_conversion_url");
        String googleId = "";
        try {
            // Any failure of the ID lookup is swallowed, and the URL is still opened, only without
            // the ID.
            googleId = AdvertisingIdClient.getAdvertisingIdInfo(m_BindActivity).getId();
        } catch (Exception e) {
            // nothing
        }
        Uri openURI = Uri.parse(String.format(adURL,googleId));
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(openURI);
        // Starts an activity that handles viewing this URI, from the bound activity.
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(m_BindActivity, intent);
    }
    
    private void registerListener(){
        // 监听点击事件
        m_VideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The listener is told before the URL is opened, and this runs for each touch
                // event the video view receives; returning false does not consume the event.
                if(m_AdListener!=null){
                    m_AdListener.onClickAd();
                }
                openAppsflyerURL();
                return false;
            }
        });
    }

    /**
     * Logs the call and then starts the activity; a null intent is skipped without starting
     * anything.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
    
     public  void    hide() {
         if(!m_IsInited) {
             Log.e(TAG,"未初始化(hide)");
             return;
         }
         // Only visibility changes; the views stay attached to the content view, so show can
         // reveal them again.
         m_LayoutContainer.setVisibility(View.INVISIBLE);
         m_VideoView.setVisibility(View.INVISIBLE);
     }
    
     /**
      * Does nothing if already initialized with this activity or if the conversion URL config is
      * empty. In the second case the instance stays uninitialized, and show and hide only log. A
      * new activity, such as a recreated one, gets its own views. Views are created hidden, and
      * the flag is set last.
      */
     public  void    init(Activity act) {
        // Only a repeat call with the same activity is ignored; any other activity gets a new set
        // of views.
        if(m_IsInited && m_BindActivity == act) {
            Log.e(TAG,"重复初始化");
            return;
        }
        // Without a conversion URL there is nothing to open on touch, so setup stops here and
        // m_IsInited stays false.
        if(WarriorGame.getInstance().getGameConfig("warrior_littleAd_conversion_url").equals("")) {
            Log.e(TAG,"参数未配置");
            return;
        }
             
        //- data
        m_BindActivity = act;
            
        //-method
        bindView();
        loadVideoRes();
        registerListener();
        m_VideoView.setVisibility(View.INVISIBLE);
        m_LayoutContainer.setVisibility(View.INVISIBLE);
        // Set last, so show and hide only act once the views and listeners exist.
        m_IsInited = true;
     }
     
     public  void    setAdListener(AdListener listener){
         // Can be set before or after init; null turns off the click callback, since onTouch
         // checks for it.
         m_AdListener = listener;
     }
    
     /**
      * Replaces the container's layout so it is 80 by 96 dp, placed by the given Gravity flags
      * with margins given in dp, then reveals it. For example, Gravity.RIGHT | Gravity.TOP with
      * margins 0, 50, 50, 0 at density 2 puts the box 100 px below the top and 100 px in from the
      * right edge.
      */
     public  void    show(int gravity,float leftDip,float topDip,float rightDip,float bottomDip ) {
         if(!m_IsInited) {
             Log.e(TAG,"未初始化(show)");
             return;
         }
         FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(dip2px(80f), dip2px(96f));
         containerParams.gravity = gravity;
         containerParams.setMargins(dip2px(leftDip), dip2px(topDip), dip2px(rightDip), dip2px(bottomDip));        // px 设置marin 是按照FrameLayout.LayoutParams进行设置的
         m_LayoutContainer.setLayoutParams(containerParams);
            
         m_LayoutContainer.setVisibility(View.VISIBLE);
         m_VideoView.setVisibility(View.VISIBLE);
     }
     
     /**
      * Receives a callback each time the ad video is touched, before the conversion URL is opened.
      */
     public interface AdListener{
         void onClickAd();
     }
}
