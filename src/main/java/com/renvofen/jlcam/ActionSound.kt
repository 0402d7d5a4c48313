/*
 * Plays a shutter sound and a recording sound from one SoundPool that is created on first use.
 * Each sound is loaded on its first request and played from the load-complete callback. After
 * that, each call plays it directly once its load flag is set, and release frees the pool.
 */
package com.renvofen.jlcam

import android.content.Context
import android.media.SoundPool

class ActionSound {
    private var soundPool: SoundPool? = null
    private var loadFinished = false
    private var vLoadFinished = false // 录像bgm 加载完成
    private var pid = -1 // 快门拍照bgm
    private var vPid = -1 // 录像bgm

    private fun getSoundPool(): SoundPool {
        if (soundPool == null) {
            this.soundPool = SoundPool.Builder().build()
        }
        return soundPool!!
    }

    fun capture(context: Context) {
        val pool = getSoundPool()
        // -1 means not yet loaded; load returns the sound ID that play expects.
        if (pid == -1) {
            loadFinished = false
            pid = pool.load(context, R.raw.photo_sound, 0)
            pool.setOnLoadCompleteListener { _: SoundPool, _: Int, _: Int ->
                loadFinished = true
                pool.play(pid, 1.0f, 1.0f, 1, 0, 1.0f)
            }
        }

        if (loadFinished) {
            // This is skipped on the first call, since loadFinished stays false until the callback
            // runs and plays the sound there.
            pool.play(pid, 1.0f, 1.0f, 1, 0, 1.0f)
        }
    }

    fun rec(context: Context) {
        val pool = getSoundPool()
        if (vPid == -1) {
            vLoadFinished = false
            vPid = pool.load(context, R.raw.video_sound, 0)
            pool.setOnLoadCompleteListener { _: SoundPool, _: Int, _: Int ->
                vLoadFinished = true
                pool.play(vPid, 1.0f, 1.0f, 1, 0, 1.0f)
            }
        }
        if (vLoadFinished) {
            pool.play(vPid, 1.0f, 1.0f, 1, 0, 1.0f)
        }
    }

    fun release() {
        soundPool?.release()
    }
}
