/*
 * A SurfaceView that plays an MJPEG stream from an HTTP URL: a background task opens the
 * connection, reads frames one at a time through MjpegStream and draws each one scaled to fill the
 * surface. Surface callbacks control when drawing happens. surfaceCreated repaints the last frame
 * and starts playback if a URL is set, and surfaceDestroyed stops it. The view and its task share
 * mRun, surfaceDone, mIn, bitmap and dstRect. stopPlayback ends a session by cancelling the task,
 * clearing mRun and closing the stream. The view's height follows its width through a settable
 * ratio.
 */
package com.renvofen.jlcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.renvofen.jlcam.ex.LogCach;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 视频 流信息
 */
public class MjpegPlayerView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Stream of the current session; it is opened on the task's thread and may be closed from the
     * caller's thread by stopPlayback.
     */
    private MjpegStream mIn = null;
    private MjpegViewThread thread;
    /**
     * Volatile because the background loop reads it while the UI thread and onError write it.
     */
    private volatile boolean mRun = false;
    /**
     * True between surfaceCreated and surfaceDestroyed; while it is false the loop keeps checking
     * without reading frames.
     */
    private boolean surfaceDone = false;
    /**
     * Last decoded frame, kept so a newly created surface can be repainted with it.
     */
    private Bitmap bitmap = null;
    /**
     * Width divided by height; onMeasure derives the height from it.
     */
    private float viewRatio = 16f / 9f;
    /**
     * The whole surface, set in surfaceChanged; every frame is stretched into it whatever its own
     * aspect.
     */
    private Rect dstRect = new Rect();
    private Context context;

    private String url;

    public MjpegPlayerView(Context context) {
        super(context);
        this.context = context;
        init(context);
    }

    public MjpegPlayerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
    }

    public MjpegPlayerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public MjpegPlayerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        init(context);
    }

    public void setViewRatio(float ratio) {
        viewRatio = ratio;
        // The layout pass reruns onMeasure with the new ratio.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = Math.round(width / viewRatio);
        setMeasuredDimension(width, height);
    }

    private void init(Context context) {
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        setFocusable(true);
    }

    /**
     * Does nothing while a session runs. AsyncTask.execute runs tasks one at a time, so a new task
     * starts only after the previous doInBackground returns.
     */
    public void startPlayback() {
        try {
            if (mRun) return;
            stopPlayback();
            mRun = true;
            thread = new MjpegViewThread(getHolder(), context);
            thread.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopPlayback() {
        // Also stops a task that is still opening the stream: it finds mRun cleared and itself
        // cancelled once the stream opens, ends, and onCancelled disconnects it.
        if (thread == null) return;
        try {
            thread.cancel(true);
            // Clearing mRun after cancel ends the loop of this task and of one that cannot yet see
            // the cancel.
            mRun = false;
            // Closing the stream makes a blocked readMjpegFrame throw, so the loop leaves through
            // its catch, where isCancelled() is true and onError is skipped.
            if (mIn != null) mIn.close();
            thread = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        dstRect.set(0, 0, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing this first makes a running loop stop drawing before the session is stopped.
        surfaceDone = false;
        stopPlayback();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceDone = true;
        // Paints the kept bitmap, if there is one, so the new surface shows the last frame before
        // the stream resumes.
        saveLastFrame(holder);
        if (!TextUtils.isEmpty(url))
            startPlayback();
    }

    private void saveLastFrame(SurfaceHolder holder) {
        Canvas canvas = null;
        try {
            canvas = holder.lockCanvas();
            synchronized (holder) {
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, dstRect, new Paint());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    public void setSource(String url) {
        // A null URL is ignored. Setting the same URL while it plays leaves the session alone,
        // because startPlayback returns early.
        if (url != null) {
            // A new source replaces the stream that is playing; the same one keeps it.
            if (!url.equals(this.url)) stopPlayback();
            this.url = url;
            startPlayback();
        }
    }

    /**
     * One playback session; it holds its own connection so that onCancelled can disconnect it.
     */
    public class MjpegViewThread extends AsyncTask<Void, Void, Void> {

        private SurfaceHolder mSurfaceHolder;
        private HttpURLConnection con;

        public MjpegViewThread(SurfaceHolder surfaceHolder, Context context) {
            mSurfaceHolder = surfaceHolder;
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Logs any failure (bad URL, refused connection, error response) and returns null, which
         * doInBackground treats as an error.
         */
        private MjpegStream open() {
            MjpegStream res = null;
            try {
                URL url = new URL(MjpegPlayerView.this.url);
                if (con != null) {
                    con.disconnect();
                }
                con = (HttpURLConnection) url.openConnection();
                res = new MjpegStream(new BufferedInputStream(con.getInputStream()));
            } catch (Exception e) {
                LogCach.INSTANCE.write(e.toString());
            }
            return res;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Canvas c = null;
            // Drops the frame of the previous session so that a later surfaceCreated cannot
            // repaint it.
            bitmap = null;
            Paint p = new Paint();
            mIn = open();
            // onError clears mRun, so a failed open skips the loop and the task ends; a stopped
            // task leaves the next one alone.
            if (mIn == null && !isCancelled()) onError();
            // A cancelled task ends even when a new start has set mRun again.
            while (mRun && !isCancelled()) {
                if (!surfaceDone) continue;
                try {
                    bitmap = mIn.readMjpegFrame();
                } catch (Exception e) {
                    e.printStackTrace();
                    LogCach.INSTANCE.write(e.toString());
                    // A stream that fails or ends stops playback; after a stop, which closed the
                    // stream, the task only ends.
                    if (!isCancelled()) onError();
                    break;
                }
                try {
                    if (bitmap != null) {
                        c = mSurfaceHolder.lockCanvas();
                        if (bitmap != null) {
                            c.drawBitmap(bitmap, null, dstRect, p);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogCach.INSTANCE.write(e.toString());
                    // A drawing failure stops playback; mRun is then false, so the loop ends at
                    // its next check.
                    onError();
                } finally {
                    try {
                        if (c != null) {
                            mSurfaceHolder.unlockCanvasAndPost(c);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogCach.INSTANCE.write(e.toString());
                    }
                    // A posted canvas must not be posted again on the next pass
                    c = null;
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            // Called once doInBackground has returned: disconnecting closes the task's connection.
            if (con != null) con.disconnect();
        }

        private void onError() {
            // stopPlayback cancels this task through the thread field and closes the stream. mRun
            // is cleared again because stopPlayback returns early when thread is already null.
            stopPlayback();
            mRun = false;
        }
    }

    public void destroy() {
        // Also saves the log kept by LogCach, so call this when the view is no longer used.
        stopPlayback();
        LogCach.INSTANCE.save();
    }
}
