package cn.dorralor.customer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows an upload over its picture: 0..1 darkens the part not yet sent and shows
 * the percentage, 2 marks a finished upload with a small green dot.
 */
public class ProgressImageView extends ImageView {
    // Below 0 nothing is drawn over the picture
    private float progress = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ProgressImageView(Context context) {
        super(context);
    }

    public ProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A cleared picture (failed upload) shows no overlay
        if (getDrawable() == null || progress < 0) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        float density = getResources().getDisplayMetrics().density;
        if (progress <= 1) {
            paint.setColor(0x99000000);
            canvas.drawRect(0, h * progress, w, h, paint);
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(14 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText((int) (progress * 100) + "%", w / 2f, h / 2f + 5 * density, paint);
        } else {
            paint.setColor(0xFF2E9E44);
            canvas.drawCircle(w - 10 * density, h - 10 * density, 6 * density, paint);
        }
    }
}
