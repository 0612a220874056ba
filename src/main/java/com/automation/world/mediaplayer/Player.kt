/*
 * Plays one media file in ExoPlayer, full screen, with swipe gestures for seeking, screen
 * brightness and player volume. onCreateView binds the views, builds the player, reads the stored
 * file path, prepares an extractor-based source and starts playback at once. Touches on the player
 * view go through onTouch to a GestureDetectorCompat, which calls onScroll. A shared Handler hides
 * the level overlays after a pause in swiping. The lifecycle methods stop the player and prepare
 * it again at points that depend on the API level, and it is released together with the view.
 */
package com.automation.world.mediaplayer

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.content.res.Resources
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.Fragment

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

/**
 * The fragment is its own gesture listener and touch listener, so onTouch depends on mDetector,
 * which onCreateView assigns before it returns.
 */
class Player : Fragment(), GestureDetector.OnGestureListener, View.OnTouchListener {

    /**
     * Every event goes to the detector, and returning false still lets the player view handle the
     * touch itself, such as showing or hiding its controller.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        mDetector.onTouchEvent(event)
        return false
    }
    /**
     * onTouch discards the detector's result, so these return values have no effect on how the
     * view handles the touch.
     */
    override fun onDown(e: MotionEvent?): Boolean {
        return true
    }

    override fun onShowPress(e: MotionEvent?) {
    }

    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        return true
    }

    /**
     * Flings do nothing; every swipe action happens in onScroll while the finger is still moving.
     */
    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {


        return false
    }

    /**
     * e1 is the gesture's down event and e2 the current move, so distances are measured from where
     * the finger landed. Once a drag passes 120 px, every later scroll event in that gesture
     * applies another step. The horizontal and vertical checks are separate, so a diagonal drag
     * can seek and change a level at the same time.
     */
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {

        val x1:Float=e1!!.x
        val x2:Float=e2!!.x
        val y1:Float=e1.y
        val y2:Float=e2.y

        // Finger moved left by more than SWIPE_MIN_DISTANCE; positions are in milliseconds, so
        // each event steps back 300 ms.
        if(x1-x2> SWIPE_MIN_DISTANCE){
            //seek backward
            player.seekTo(player.currentPosition-300)
            playerView.setControllerHideOnTouch(false)

        }
        else if( x2-x1> SWIPE_MIN_DISTANCE){
            //seek foreward
            player.seekTo(player.currentPosition+300)
            playerView.setControllerHideOnTouch(false)

        }
        // Screen y grows downward, so y1 greater than y2 means an upward drag. The side is chosen
        // from the start point against half the display width (not the view width), so a start
        // exactly on the middle changes nothing.
        if(y1 - y2 > SWIPE_MIN_DISTANCE) {
            if (e1.x > (Resources.getSystem().displayMetrics.widthPixels / 2)) {
                //上スワイプ
                brightness_bar.visibility = View.VISIBLE
                barProgressText.visibility = View.VISIBLE
                // The secondary progress is treated as a 0–255 brightness level and shown on a
                // 0–10 scale, e.g. 128 / 25.5 = 5.02, shown as "5". The text is set before the
                // increment below, so it shows the previous level.
                val brightness_progress =
                    (brightness_bar.secondaryProgress / 25.5).toInt().toString()
                barProgressText.setText(brightness_progress)
                barProgressText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.brightness_24dp,
                    0,
                    0,
                    0
                )
                // One level per scroll event; 128 becomes 129, giving screenBrightness 129 / 255 ≈
                // 0.51.
                brightness_bar.secondaryProgress++
                val lp = activity!!.window.attributes
                lp.screenBrightness = (brightness_bar.secondaryProgress / 255f)
                // Changing the copied attributes alone has no effect; the window only applies them
                // when they are assigned back.
                activity!!.window.attributes = lp
            } else if (e1.x < (Resources.getSystem().displayMetrics.widthPixels / 2)) {
                volume_bar.visibility = View.VISIBLE
                // The volume bar is reset from the player's volume on every event, so the player
                // stays the source of truth, e.g. volume 0.5 gives 50, then 51 after the
                // increment, shown as 51 / 10 = "5".
                val volume_progress = ((player.volume) * 100).toInt()
                volume_bar.secondaryProgress = volume_progress
                volume_bar.secondaryProgress++
                player.volume += 0.01f
                barProgressText.visibility = View.VISIBLE
                barProgressText.setText((volume_bar.secondaryProgress / 10).toString())
                barProgressText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.volume_24dp,
                    0,
                    0,
                    0
                )
            }
        }
        else if(y2 - y1 > SWIPE_MIN_DISTANCE)
        {
            // Downward drag: the same two halves as above, each lowering its level by one step per
            // event.
            if(e1.x>(Resources.getSystem().displayMetrics.widthPixels/2)){
                //Down Swipe

                brightness_bar.visibility=View.VISIBLE
                barProgressText.visibility = View.VISIBLE
                val brightness_progress=((brightness_bar.secondaryProgress)/25.5).toInt().toString()
                barProgressText.setText(brightness_progress)
                barProgressText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.brightness_24dp,0,0,0)
                brightness_bar.secondaryProgress--
                val lp = activity!!.window.attributes
                lp.screenBrightness = (brightness_bar.secondaryProgress/255f)
                activity!!.window.attributes = lp
            }
            else if (e1.x<(Resources.getSystem().displayMetrics.widthPixels/2)){
                volume_bar.visibility=View.VISIBLE
                val volume_progress=((player.volume)*100).toInt()
                volume_bar.secondaryProgress=volume_progress
                volume_bar.secondaryProgress--
                player.volume-=0.01f
                barProgressText.visibility = View.VISIBLE
                barProgressText.setText(((volume_bar.secondaryProgress)/10).toString())
                barProgressText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.volume_24dp,0,0,0)
            }
        }
        // Each scroll event replaces the previous hide, so the overlay goes 2 s after the last one.
        handler.removeCallbacksAndMessages(null)
        // Hides all three overlay views; the existing comment above explains the timing.
        val runnable=object : Runnable{
            override fun run() {
                volume_bar.setVisibility(View.GONE)
                brightness_bar.setVisibility(View.GONE)
                barProgressText.setVisibility(View.GONE)
            }
        }
        handler.postDelayed(runnable,2000)
        return true
    }

    override fun onLongPress(e: MotionEvent?) {

    }

    /**
     * Minimum travel in pixels from the gesture's start before a scroll counts as a swipe on
     * either axis.
     */
    private  val SWIPE_MIN_DISTANCE: Int = 120
    private  val SWIPE_MAX_OFF_PATH: Int = 250
    private  val SWIPE_THRESHOLD_VELOCITY: Int = 200
    private lateinit var mDetector:GestureDetectorCompat
    /**
     * A Handler made with no looper uses the one of the thread that creates the fragment, and the
     * hide runnable runs on that thread.
     */
    private val handler=Handler()



    /**
     * Created in onCreateView and released in onDestroyView; as lateinit it throws if touched
     * before onCreateView runs.
     */
    lateinit var player: SimpleExoPlayer

    lateinit var barProgressText: TextView
    lateinit var media_source: MediaSource
    lateinit var lock_button: ImageButton
    lateinit var unlockButton: ImageButton
    lateinit var playerView: PlayerView
    lateinit var volume_bar:ProgressBar
    lateinit var brightness_bar: ProgressBar
    lateinit var selected_file:String
    lateinit var selected_file_uri: Uri
    /**
     * Nothing in this class changes these two, so seekTo in onCreateView always starts at position
     * 0 of window 0.
     */
    private var currentWindow = 0
    private var playbackPosition: Long = 0


    /**
     * Name of the private shared preferences file that readData reads the chosen file path from.
     */
    val prefs = "com.automation.world.MediaPlayer"


    /**
     * Order matters: readData must set selected_file before it is parsed into a Uri, and the
     * player must exist before the listener, the view binding and the media source are attached to
     * it.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view= inflater.inflate(R.layout.player, container, false)

        lock_button=view.findViewById(R.id.lock)
        unlockButton=view.findViewById(R.id.unlock_button)
        barProgressText=view.findViewById(R.id.bar_progress)
        playerView = view.findViewById(R.id.player_view)
        volume_bar=view.findViewById(R.id.volume_progressBar)
        brightness_bar=view.findViewById(R.id.brightness_progressBar)
        player=ExoPlayerFactory.newSimpleInstance(
            DefaultRenderersFactory(activity),
            DefaultTrackSelector(), DefaultLoadControl()
        )
        // The overlays stay hidden until a swipe shows them, and the unlock button until the lock
        // button is pressed.
        volume_bar.setVisibility(View.GONE)
        brightness_bar.setVisibility(View.GONE)
        unlockButton.setVisibility(View.GONE)
        barProgressText.setVisibility(View.GONE)





        player.addListener(object : com.google.android.exoplayer2.Player.EventListener{
            override fun onLoadingChanged(isLoading: Boolean) {}
            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {}
            override fun onSeekProcessed() {}
            override fun onTracksChanged(
                trackGroups: TrackGroupArray?,
                trackSelections: TrackSelectionArray?
            ) {
            }

            // READY hides the action bar and enters immersive full screen, IDLE and ENDED restore
            // both, and BUFFERING leaves the UI as it is. The cast requires the host to be an
            // AppCompatActivity with a support action bar, otherwise it throws.
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when(playbackState){
                    com.google.android.exoplayer2.Player.STATE_READY->{
                        (activity as AppCompatActivity).supportActionBar!!.hide()
                        this@Player.activity!!.window.decorView.systemUiVisibility =
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                                    // Set the content to appear under the system bars so that the
                                    // content doesn't resize when the system bars hide and show.
                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or

                                    // Hide the nav bar and status bar
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                                    View.SYSTEM_UI_FLAG_IMMERSIVE or
                                    // force fullscreen, like when watching a video
                                    View.SYSTEM_UI_FLAG_FULLSCREEN
                    }
                    com.google.android.exoplayer2.Player.STATE_BUFFERING->{}
                    // stop() in onPause or onStop moves the player to IDLE, so leaving the screen
                    // also brings the system bars and the action bar back.
                    com.google.android.exoplayer2.Player.STATE_IDLE->{
                        (activity as AppCompatActivity).supportActionBar!!.show()
                        this@Player.activity!!.window.decorView.systemUiVisibility =
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    }
                    com.google.android.exoplayer2.Player.STATE_ENDED->{
                        (activity as AppCompatActivity).supportActionBar!!.show()
                        this@Player.activity!!.window.decorView.systemUiVisibility =
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    }
                }
            }

            override fun onRepeatModeChanged(repeatMode: Int) {


            }

            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
            }

            override fun onPlayerError(error: ExoPlaybackException?) {



            }

            override fun onPositionDiscontinuity(reason: Int) {
            }

            override fun onTimelineChanged(
                timeline: Timeline?,
                manifest: Any?,
                reason: Int
            ) {
            }
        })



        playerView.setPlayer(player)
        // Seeking before prepare is allowed; the position takes effect once the source is
        // prepared.
        player.seekTo(currentWindow, playbackPosition)
        readData()
        selected_file_uri=Uri.parse(selected_file)
        // Fill the view and crop the video rather than letting it show with borders.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL)
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
        // The extractor source tries the default extractors to detect the file's container format
        // from the data itself.
        val dataSourceFactory: DefaultDataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, "com.automation.world.mediaplayer"))
        media_source=ExtractorMediaSource.Factory(dataSourceFactory)
            .setExtractorsFactory(DefaultExtractorsFactory())
            .createMediaSource(selected_file_uri)


        player.prepare(media_source)
        // Playback starts on its own once the player reaches READY.
        player.playWhenReady=true
        playerView.setOnTouchListener(this)

        mDetector= GestureDetectorCompat(context,this)

        // A disabled view does not pass touches to its OnTouchListener, so locking also turns off
        // the swipe gestures as well as the controller.
        lock_button.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                playerView.isEnabled=false
                playerView.isClickable=false
                playerView.hideController()
                playerView.useController=false
                unlockButton.visibility=View.VISIBLE
            }
        })



        // Undoes each step of the lock, shows the controller again and hides itself.
        unlockButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                playerView.isEnabled=true
                playerView.isClickable=true
                playerView.showController()
                playerView.useController=true
                unlockButton.visibility=View.GONE
            }
        })

        return  view

    }

    /**
     * prepare() with no argument prepares again the source given in onCreateView. It is placed to
     * match where stop() runs: onStart and onStop from API 24, and onResume and onPause before
     * that.
     */
    override fun onStart() {
        super.onStart()
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            player.prepare()
        }
    }

    override fun onResume() {
        super.onResume()
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.N){
            player.prepare()
        }
    }

    override fun onPause() {
        super.onPause()
        // From API 24, multi-window can keep a paused activity visible. The player is therefore
        // stopped in onStop there, and in onPause only on older versions. It keeps its clip and
        // position, is prepared again in onStart or onResume, and is released with the view.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.N)
        {
            player.stop()
        }
    }


    override fun onStop() {
        super.onStop()
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            player.stop()
        }
    }

    /**
     * The player is released together with the view; the view and player are built again if
     * onCreateView runs again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        player.release()
    }


    /**
     * Reads the path stored under the key "selected_file"; the result is parsed as a Uri in
     * onCreateView.
     */
    private fun readData(){
        val sharedPreferences=context!!.getSharedPreferences(prefs,Context.MODE_PRIVATE)
        selected_file=sharedPreferences.getString("selected_file","")!!

    }

}
