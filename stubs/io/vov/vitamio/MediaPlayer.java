package io.vov.vitamio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stand-in for Vitamio's MediaPlayer, whose native ARM decoder cannot load on the JVM. It opens
 * its data source for real and reads the stream at the pace of playback without decoding it, so
 * it makes no sound. While
 * it reads it tells the buffering listener how much of a known length it has read, in percent,
 * and at the end of the stream it tells the completion listener. Listeners run on the main
 * thread.
 */
public class MediaPlayer {
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int CHUNK = 512;
    private static final int BYTES_PER_SECOND = 16000;

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String path;
    private InputStream stream;
    private long length;
    private Thread reader;
    private volatile boolean released;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;

    public MediaPlayer(Context context) {
    }

    public void setDataSource(String path) {
        this.path = path;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    /** Opens the data source on a thread of its own, then calls back onPrepared or onError. */
    public void prepareAsync() {
        new Thread() {
            public void run() {
                try {
                    URLConnection connection = new URL(path).openConnection();
                    stream = connection.getInputStream();
                    length = connection.getContentLengthLong();
                    post(new Runnable() {
                        public void run() {
                            if (onPreparedListener != null) onPreparedListener.onPrepared(MediaPlayer.this);
                        }
                    });
                } catch (IOException e) {
                    postError();
                }
            }
        }.start();
    }

    /** Starts reading the stream, once; a start after a pause goes on with the same reading. */
    public synchronized void start() {
        if (reader != null || stream == null) return;
        reader = new Thread() {
            public void run() {
                byte[] buffer = new byte[CHUNK];
                long read = 0;
                int percent = -1;
                long begin = System.currentTimeMillis();
                try {
                    for (int n; (n = stream.read(buffer)) != -1; ) {
                        read += n;
                        // No faster than a 128 kbit/s stream plays.
                        Thread.sleep(Math.max(0, begin + read * 1000 / BYTES_PER_SECOND - System.currentTimeMillis()));
                        if (length > 0 && percent != (int) (100 * read / length)) {
                            percent = (int) (100 * read / length);
                            postBuffering(percent);
                        }
                    }
                    post(new Runnable() {
                        public void run() {
                            if (onCompletionListener != null) onCompletionListener.onCompletion(MediaPlayer.this);
                        }
                    });
                } catch (IOException e) {
                    postError();
                } catch (InterruptedException e) {
                    // the player was dropped
                }
            }
        };
        reader.start();
    }

    /** Nothing is played, so a pause changes nothing: the stream goes on buffering. */
    public void pause() {
    }

    public void stop() {
        close();
    }

    public void release() {
        released = true;
        close();
    }

    private void close() {
        try {
            if (stream != null) stream.close();
        } catch (IOException e) {
            // closed already
        }
    }

    private void postBuffering(final int percent) {
        post(new Runnable() {
            public void run() {
                if (onBufferingUpdateListener != null) onBufferingUpdateListener.onBufferingUpdate(MediaPlayer.this, percent);
            }
        });
    }

    private void postError() {
        post(new Runnable() {
            public void run() {
                if (onErrorListener != null) onErrorListener.onError(MediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
            }
        });
    }

    /** Runs the callback on the main thread, unless the player has been released by then. */
    private void post(final Runnable callback) {
        if (released) return;
        mainHandler.post(new Runnable() {
            public void run() {
                if (!released) callback.run();
            }
        });
    }
}
