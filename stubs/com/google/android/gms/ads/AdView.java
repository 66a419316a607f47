// Stand-in for the Google Mobile Ads library: no network, no ads shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/** A blank banner of no size; a load is reported loaded on the main thread's next turn. a() and b() pause/destroy. */
public class AdView extends View {
    private AdListener listener;

    public AdView(Context context) { super(context); }
    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { setMeasuredDimension(0, 0); }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> { if (listener != null) listener.d(); });
    }
    public void setAdListener(AdListener listener) { this.listener = listener; }
    public void a() {}
    public void b() {}
}
