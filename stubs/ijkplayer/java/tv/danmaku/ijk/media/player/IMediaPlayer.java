/*
 * Stand-in for ijkplayer's IMediaPlayer (tv.danmaku.ijk.media.player, a native media engine, not
 * served), written for this app: the members the app and its player controller use.
 */
package tv.danmaku.ijk.media.player;

import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

public interface IMediaPlayer {

    void setDisplay(SurfaceHolder sh);

    void setSurface(Surface surface);

    void setDataSource(String path) throws IOException;

    String getDataSource();

    void prepareAsync();

    void start();

    void pause();

    void seekTo(long msec);

    boolean isPlaying();

    /** Position in ms. */
    long getCurrentPosition();

    /** Duration in ms, 0 before prepared. */
    long getDuration();

    void reset();

    void release();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
