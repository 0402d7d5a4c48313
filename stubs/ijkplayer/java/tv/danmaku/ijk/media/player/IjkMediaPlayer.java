/*
 * Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player, a native media engine,
 * not served), written for this app. It decodes nothing: prepareAsync reads the duration from the
 * AVI header of the data source file (RIFF 'AVI ', 'avih': dwMicroSecPerFrame * dwTotalFrames)
 * and, once prepared, starts as ijkplayer does by default (its option start-on-prepared is 1);
 * while started the position follows the clock (SystemClock.uptimeMillis) up to the
 * duration. Listeners are called on the main thread; a source that cannot be read as AVI gives
 * onError(mp, 1, 0), then onCompletion unless the error listener returns true. As in ijkplayer, a
 * data source can be set only while idle (new or reset). The display and surface are only kept.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class IjkMediaPlayer implements IMediaPlayer {

    private static final int MEDIA_ERROR_UNKNOWN = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable completion = this::complete;

    private String dataSource;
    private SurfaceHolder surfaceHolder;
    private Surface surface;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;

    private boolean prepared;
    private boolean playing;
    private long duration;
    /** Position (ms) when last started, paused or sought. */
    private long position;
    /** uptimeMillis when last started or sought while playing. */
    private long startedAt;

    public IjkMediaPlayer() {
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        surfaceHolder = sh;
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        if (dataSource != null) {
            throw new IllegalStateException("setDataSource outside the idle state");
        }
        dataSource = path;
    }

    @Override
    public String getDataSource() {
        return dataSource;
    }

    @Override
    public void prepareAsync() {
        // The header is read on the calling thread and nothing is decoded, whereas ijkplayer
        // prepares natively off that thread. Only the callbacks are posted.
        long d = readAviDuration(dataSource);
        if (d < 0) {
            handler.post(this::error);
            return;
        }
        handler.post(() -> {
            duration = d;
            position = 0;
            prepared = true;
            start();
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(this);
            }
        });
    }

    /** Plays from the current position, or from the start once completed. */
    @Override
    public void start() {
        if (!prepared || playing) {
            return;
        }
        if (position >= duration) {
            position = 0;
        }
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        handler.postDelayed(completion, duration - position);
    }

    @Override
    public void pause() {
        if (!playing) {
            return;
        }
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(completion);
    }

    @Override
    public void seekTo(long msec) {
        if (!prepared) {
            return;
        }
        position = Math.max(0, Math.min(msec, duration));
        if (playing) {
            startedAt = SystemClock.uptimeMillis();
            handler.removeCallbacks(completion);
            handler.postDelayed(completion, duration - position);
        }
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public long getCurrentPosition() {
        if (!playing) {
            return position;
        }
        return Math.min(duration, position + SystemClock.uptimeMillis() - startedAt);
    }

    @Override
    public long getDuration() {
        return duration;
    }

    /** Back to idle: no source, nothing pending; listeners are kept. */
    @Override
    public void reset() {
        handler.removeCallbacksAndMessages(null);
        dataSource = null;
        prepared = false;
        playing = false;
        duration = 0;
        position = 0;
    }

    @Override
    public void release() {
        reset();
        surfaceHolder = null;
        surface = null;
        onPreparedListener = null;
        onCompletionListener = null;
        onErrorListener = null;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    private void complete() {
        position = duration;
        playing = false;
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(this);
        }
    }

    private void error() {
        // Every failure reports what 1 and extra 0, while ijkplayer passes codes from its engine.
        boolean handled = onErrorListener != null && onErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, 0);
        if (!handled && onCompletionListener != null) {
            onCompletionListener.onCompletion(this);
        }
    }

    /** Duration in ms from the 'avih' header of an AVI file, or -1 if it cannot be read as AVI. */
    private static long readAviDuration(String path) {
        if (path == null) {
            return -1;
        }
        byte[] head = new byte[4096];
        int n = 0;
        try (FileInputStream in = new FileInputStream(path)) {
            int r;
            while (n < head.length && (r = in.read(head, n, head.length - n)) > 0) {
                n += r;
            }
        } catch (IOException e) {
            return -1;
        }
        if (n < 12 || !isTag(head, 0, "RIFF") || !isTag(head, 8, "AVI ")) {
            return -1;
        }
        // Only the first 4096 bytes are searched, so an AVI whose 'avih' lies further on fails to
        // prepare here.
        for (int i = 12; i + 28 <= n; i++) {
            if (isTag(head, i, "avih")) {
                long microSecPerFrame = le32(head, i + 8);
                long totalFrames = le32(head, i + 24);
                return microSecPerFrame * totalFrames / 1000;
            }
        }
        return -1;
    }

    private static boolean isTag(byte[] b, int at, String tag) {
        return new String(b, at, 4, StandardCharsets.US_ASCII).equals(tag);
    }

    private static long le32(byte[] b, int at) {
        return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
    }
}
