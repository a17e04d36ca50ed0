package com.elvaren.base.ui.background;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * 异步加载图片: listener.asyncImage(params) runs off the UI thread, then
 * listener.onloaded(bitmap, params) runs on the UI thread with the same params array as given to
 * the constructor (length and nulls kept). A null bitmap is passed on as is.
 */
public class AsyncImage extends AsyncTask<Object, Void, Bitmap> {

    public interface OnAsyncListener {
        Bitmap asyncImage(Object... params);

        void onloaded(Bitmap bmp, Object... params);
    }

    private Activity m_Activity;
    private Object[] m_Params;
    private OnAsyncListener m_Listener;

    public AsyncImage(Activity activity, Object... params) {
        m_Activity = activity;
        m_Params = params;
    }

    public void setListener(OnAsyncListener listener) {
        m_Listener = listener;
    }

    /**
     * Runs on the shared thread pool, so several images load at once rather than one by one.
     */
    public void execute() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Bitmap doInBackground(Object... unused) {
        return m_Listener.asyncImage(m_Params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Nothing is shown on a page that is closing.
        if (m_Activity.isFinishing()) {
            return;
        }
        m_Listener.onloaded(bitmap, m_Params);
    }
}
