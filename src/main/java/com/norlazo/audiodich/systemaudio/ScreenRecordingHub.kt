package com.norlazo.audiodich.systemaudio

/**
 * App-wide holder of the single [ScreenRecorder] engine, kept in a [@Volatile] ref with no
 * further synchronization.
 */
object ScreenRecordingHub {
    /**
     * Null while no engine is held, so read it once into a local before use.
     */
    @Volatile var recorder: ScreenRecorder? = null
}
