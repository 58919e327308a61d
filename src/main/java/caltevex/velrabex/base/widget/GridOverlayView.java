/*
 * A custom view that draws a fixed grid of 4 rows by 6 columns and overlays red filled dots on it.
 * onSizeChanged derives the cell size, and onDraw uses that size both to place the separator lines
 * and to scale the dots. Each setter replaces one of two dot lists and calls invalidate so the
 * view redraws. Grid points are cell indices drawn at cell centres, while coordinate points are
 * raw pixel positions drawn only when they fall inside the view. The dot radius is the smaller
 * cell side divided by radiusScale, and the gap getter reuses that same radius.
 */
package caltevex.velrabex.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GridOverlayView extends View {

    // 默认高亮点半径缩放系数（单元格最小边长/12）
    private static final float DEFAULT_RADIUS_SCALE = 12f;
    // 半径缩放系数下限，避免圆点过大超出单元格
    private static final float MIN_RADIUS_SCALE = 8f;
    // 固定网格行列数
    private static final int GRID_ROWS = 4;    // 4x6网格（行4，列6）
    private static final int GRID_COLS = 6;

    private Paint gridPaint; // 网格线画笔
    private Paint highlightPaint; // 高亮点画笔

    private int viewWidth;   // 视图宽度
    private int viewHeight;  // 视图高度
    private float cellWidth; // 单元格宽度
    private float cellHeight;// 单元格高度
    /**
     * Divides the smaller cell side, so a larger value gives smaller dots; for 120x90 cells and
     * 12, the radius is 90 / 12 = 7.5.
     */
    private float radiusScale = DEFAULT_RADIUS_SCALE; // 半径缩放系数

    // 高亮点列表（网格坐标与像素坐标分开存储）
    private final List<PointF> highlightGridPoints = new ArrayList<>();
    /**
     * Pixel points are stored without a range check; onDraw skips any that fall outside the view.
     */
    private final List<PointF> highlightCoordinatePoints = new ArrayList<>();

    public GridOverlayView(Context context) {
        super(context);
        init();
    }

    public GridOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GridOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // 初始化画笔
    private void init() {
        gridPaint = new Paint();
        gridPaint.setColor(Color.BLACK);
        gridPaint.setStrokeWidth(2);
        gridPaint.setAntiAlias(true);

        highlightPaint = new Paint();
        highlightPaint.setColor(Color.RED);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStrokeWidth(4);
    }

    // 视图尺寸变化时重新计算单元格大小
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // Until the first size change these stay 0, so the lines collapse onto the origin and the
        // dots get radius 0.
        cellWidth = (float) viewWidth / GRID_COLS;
        cellHeight = (float) viewHeight / GRID_ROWS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 1. 绘制网格线
        for (int i = 1; i < GRID_COLS; i++) { // 垂直线（6列需绘制5条分隔线）
            float x = i * cellWidth;
            canvas.drawLine(x, 0, x, viewHeight, gridPaint);
        }
        for (int i = 1; i < GRID_ROWS; i++) { // 水平线（4行需绘制3条分隔线）
            float y = i * cellHeight;
            canvas.drawLine(0, y, viewWidth, y, gridPaint);
        }

        // 2. 高亮点半径
        float radius = Math.min(cellWidth, cellHeight) / radiusScale;

        // 3. 绘制网格坐标类型高亮点
        for (PointF point : highlightGridPoints) {
            // Grid points are cell indices (column = x, row = y); the centre sits at the middle
            // of the cell. Example: cellWidth 100, x = 2 gives centerX 250.
            float centerX = point.x * cellWidth + cellWidth / 2;
            float centerY = point.y * cellHeight + cellHeight / 2;
            canvas.drawCircle(centerX, centerY, radius, highlightPaint);
        }

        // 4. 绘制像素坐标类型高亮点（确保在画布范围内）
        for (PointF point : highlightCoordinatePoints) {
            float centerX = point.x;
            float centerY = point.y;
            // The bounds are inclusive, so a point exactly on the right or bottom edge still
            // draws, leaving only part of its circle visible.
            if (centerX >=0  && centerX <= viewWidth && centerY >= 0 && centerY <= viewHeight) {
                canvas.drawCircle(centerX, centerY, radius, highlightPaint);
            }
        }
    }

    // 设置网格坐标高亮点（超出网格范围的点被忽略）
    public void setHighlightGridPoints(List<PointF> points) {
        highlightGridPoints.clear();
        if (points != null) {
            for (PointF point : points) {
                // Fractional indices pass this check (for example x = 5.5 is below 6), so a dot
                // can land between cell centres. The PointF objects are kept by reference, not
                // copied.
                if (point.x >= 0 && point.x < GRID_COLS && point.y >= 0 && point.y < GRID_ROWS) {
                    highlightGridPoints.add(point);
                }
            }
        }
        // Only schedules a redraw; the drawing itself happens later in onDraw.
        invalidate();
    }

    // 网格坐标2个点便捷方法
    public void setTwoHighlightGridPoints(int x1, int y1, int x2, int y2) {
        List<PointF> points = new ArrayList<>();
        points.add(new PointF(x1, y1));
        points.add(new PointF(x2, y2));
        setHighlightGridPoints(points);
    }

    // 设置像素坐标高亮点
    public void setHighlightCoordinatePoints(List<PointF> points) {
        highlightCoordinatePoints.clear();
        if (points != null) {
            // Copies the references into the list, so later changes to the caller's PointF objects
            // show up on the next draw.
            highlightCoordinatePoints.addAll(points);
        }
        invalidate();
    }

    // 像素坐标2个点便捷方法
    public void setTwoHighlightCoordinatePoints(float x1, float y1, float x2, float y2) {
        List<PointF> points = new ArrayList<>();
        points.add(new PointF(x1, y1));
        points.add(new PointF(x2, y2));
        setHighlightCoordinatePoints(points);
    }

    // 高亮点半径（单元格尺寸未确定时返回0）
    public float getHighlightRadiusPx() {
        if (cellWidth > 0 && cellHeight > 0) {
            // Uses the same formula as onDraw, so it matches the drawn dots once the view has been
            // sized.
            return Math.min(cellWidth, cellHeight) / radiusScale;
        }
        return 0;
    }

    // 两个像素坐标高亮点之间的水平内侧间距（不足两个点时返回0）
    public float getHighlightInnerGapPx() {
        // Exactly two points are needed; a list of three or more also returns 0.
        if (highlightCoordinatePoints.size() != 2) {
            return 0;
        }
        float radius = getHighlightRadiusPx();
        if (radius <= 0) {
            return 0;
        }
        PointF first = highlightCoordinatePoints.get(0);
        PointF second = highlightCoordinatePoints.get(1);
        // Only the x distance counts. For x values of 100 and 180 with radius 10, the gap is 80 -
        // 20 = 60; dots that overlap give 0 rather than a negative value.
        return Math.max(0, Math.abs(second.x - first.x) - radius * 2);
    }

    // 仅清除所有高亮点
    public void clearAllHighlightPoints() {
        highlightGridPoints.clear();
        highlightCoordinatePoints.clear();
        invalidate();
    }

    // 设置半径缩放系数
    public void setHighlightRadiusScale(float scale) {
        // 限制缩放系数下限，避免圆点过大超出单元格
        this.radiusScale = Math.max(scale, MIN_RADIUS_SCALE);
        // A request of 5 is raised to 8, so the radius never goes above one eighth of the smaller
        // cell side.
        invalidate();
    }

}
