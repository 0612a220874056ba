// Stand-in for a class that ExoPlayer 2.14.2, the newest 2 served here, no longer has. It hands all
// work on to the real ProgressiveMediaSource.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.upstream.DataSource

class ExtractorMediaSource private constructor(source: MediaSource) : MediaSource by source {

    class Factory(private val dataSourceFactory: DataSource.Factory) {
        private var extractorsFactory: ExtractorsFactory = DefaultExtractorsFactory()

        fun setExtractorsFactory(extractorsFactory: ExtractorsFactory): Factory {
            this.extractorsFactory = extractorsFactory
            return this
        }

        fun createMediaSource(uri: Uri): ExtractorMediaSource {
            val progressive = ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
            return ExtractorMediaSource(progressive.createMediaSource(MediaItem.fromUri(uri)))
        }
    }
}
