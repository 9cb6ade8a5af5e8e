package com.obmemex.obmemex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** The camera preview of a video call: a SurfaceView that keeps the width:height ratio it is given. */
public class VideoPreview extends SurfaceView {
    private float aspectRatio = 0;

    public VideoPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float ratio) {
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth(), height = getMeasuredHeight();
        if (aspectRatio > 0 && width > 0 && height > 0) {
            if (width > height * aspectRatio) width = (int) (height * aspectRatio);
            else height = (int) (width / aspectRatio);
            setMeasuredDimension(width, height);
        }
    }
}
