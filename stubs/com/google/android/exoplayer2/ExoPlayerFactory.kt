// Stand-in for a class that ExoPlayer 2.14.2, the newest 2 served here, no longer has. It builds the
// player with the real SimpleExoPlayer.Builder.
package com.google.android.exoplayer2

import android.content.Context
import com.google.android.exoplayer2.trackselection.TrackSelector

object ExoPlayerFactory {

    fun newSimpleInstance(
        renderersFactory: DefaultRenderersFactory,
        trackSelector: TrackSelector,
        loadControl: LoadControl
    ): SimpleExoPlayer {
        // The builder needs the Context that the caller already gave the renderers factory.
        val field = DefaultRenderersFactory::class.java.getDeclaredField("context")
        field.isAccessible = true
        return SimpleExoPlayer.Builder(field.get(renderersFactory) as Context, renderersFactory)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .build()
    }
}
