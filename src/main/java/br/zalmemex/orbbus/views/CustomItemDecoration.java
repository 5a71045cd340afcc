/*
 * Paints a light gray line one density-independent pixel tall along the bottom edge of each
 * attached row of a RecyclerView.
 */
package br.zalmemex.orbbus.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Desenha uma linha divisória sob cada item da lista.
 */
public class CustomItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint mPaint = new Paint();
    private final float mHeight;

    public CustomItemDecoration(Context context) {
        mPaint.setColor(Color.LTGRAY);
        // Density is pixels per dp, so the line is 1 dp tall: 2 px at xhdpi.
        mHeight = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The rectangle lies inside the child's own bounds, since no item offsets are
            // reserved, and onDraw runs before the children are drawn.
            c.drawRect(child.getLeft(), child.getBottom() - mHeight, child.getRight(), child.getBottom(), mPaint);
        }
    }
}
