/*
 * Shows a PDF from the app's exports folder one page at a time, with back and share buttons above
 * the page and page and zoom controls below it. onCreate opens the file and a PdfRenderer, builds
 * the views, then calls render. render draws the current page into a bitmap, which the inner
 * PageView paints through a PdfViewport holding pan and zoom. The activity owns renderer,
 * descriptor and bitmap and releases them in onDestroy, and pageIndex survives recreation through
 * the saved state bundle.
 */
package com.evratix.line;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class PdfPreviewActivity extends Activity
{
    /**
     * Stays open for the activity's lifetime. render reads the page count and pages from it, and
     * onDestroy closes it before the descriptor beneath it.
     */
    PdfRenderer renderer;
    ParcelFileDescriptor descriptor;
    /**
     * Current page image. render replaces it and PageView.onDraw reads it; it stays null until the
     * first page renders.
     */
    Bitmap bitmap;
    String filename;
    PageView pageView;
    Button previous, next;
    TextView counter;
    /**
     * Zero-based index of the page shown; render keeps it within range.
     */
    int pageIndex;

    int dp(int value)
    {
        // Converts density-independent units to pixels; at density 2.0, dp(48) is 96.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    Button button(String text,Runnable action)
    {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(0xFF0644A4);
        button.setTextSize(16);
        // Both minimum widths are cleared so the five equal-weight control cells can shrink below
        // the default button width.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(3),0,dp(3),0);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    void cell(LinearLayout layout,View view)
    {
        // Zero width with weight 1 gives every cell an equal share of the row.
        layout.addView(view,new LinearLayout.LayoutParams(0,dp(48),1));
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);
        filename = getIntent().getStringExtra("file");
        // Restores the page shown before recreation; render clamps it if the file now has fewer
        // pages.
        if(state != null)
            pageIndex = state.getInt("page",0);
        try
        {
            // The name must have no directory part, being equal to its own last path segment, and
            // must end in .pdf; otherwise the error dialog below is shown.
            if(filename == null || !filename.equals(new File(filename).getName()) ||
                !filename.endsWith(".pdf"))
                throw new IOException("ชื่อไฟล์ไม่ถูกต้อง");
            descriptor = ParcelFileDescriptor.open(new File(
                new File(getFilesDir(),"exports"),filename),
                ParcelFileDescriptor.MODE_READ_ONLY);
            // The file is opened before any view is built, so a failure here goes straight to the
            // dialog without a half-built screen.
            renderer = new PdfRenderer(descriptor);

            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(0xFFF1F6FC);
            root.setFitsSystemWindows(true);
            setContentView(root);
            // Pads the root by the system bars and consumes the insets so the children are not
            // inset a second time.
            root.setOnApplyWindowInsetsListener((v,insets) ->
            {
                v.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());
                return insets.consumeSystemWindowInsets();
            });

            LinearLayout header = new LinearLayout(this);
            header.addView(button("‹ กลับ",this::finish),new LinearLayout.LayoutParams(dp(64),dp(48)));
            TextView title = new TextView(this);
            title.setText("รายงานยอดขาย");
            title.setTextColor(0xFF0644A4);
            title.setTextSize(19);
            title.setGravity(Gravity.CENTER);
            header.addView(title,new LinearLayout.LayoutParams(0,dp(48),1));
            header.addView(button("แชร์",this::share),new LinearLayout.LayoutParams(dp(64),dp(48)));
            root.addView(header);

            pageView = new PageView();
            // Height 0 with weight 1 lets the page area take all the space left between the header
            // and the controls.
            root.addView(pageView,new LinearLayout.LayoutParams(-1,0,1));

            LinearLayout controls = new LinearLayout(this);
            previous = button("‹",() -> { if(pageIndex > 0) { pageIndex--; render(); }});
            next = button("›",() -> { if(pageIndex + 1 < renderer.getPageCount()) { pageIndex++; render(); }});
            counter = new TextView(this);
            counter.setGravity(Gravity.CENTER);
            counter.setTextColor(0xFF18334C);
            cell(controls,previous); cell(controls,counter);
            cell(controls,button("−",() -> pageView.zoom(-0.5f)));
            cell(controls,button("＋",() -> pageView.zoom(0.5f)));
            cell(controls,next);
            root.addView(controls);
            // Must run after previous, next, counter and pageView exist, because render updates
            // all four.
            render();
        }
        catch(Exception ex)
        {
            // Every failure in setup ends here, and the only button closes the activity; onDestroy
            // skips the fields left null.
            new AlertDialog.Builder(this).setMessage(
                "เปิด PDF ไม่สำเร็จ: " + ex.getMessage())
                .setPositiveButton("กลับ",(d,w) -> finish()).show();
        }
    }

    void render()
    {
        try
        {
            // Example: a restored index of 5 in a three-page file becomes 2. A file with no pages
            // yields index 0, openPage then fails, and the toast is shown.
            pageIndex = Math.max(0,Math.min(pageIndex,renderer.getPageCount() - 1));
            // try-with-resources closes the page before another one is opened, since PdfRenderer
            // allows only one open page at a time.
            try(PdfRenderer.Page page = renderer.openPage(pageIndex))
            {
                // Renders at twice the screen width, clamped to 320–1800 pixels. On a 1080-pixel
                // screen, a page 612 points wide gives width 1800 and scale about 2.94, so a
                // 792-point height becomes 2329 pixels.
                int width = Math.max(320,Math.min(1800,getResources().getDisplayMetrics().widthPixels * 2));
                float scale = width / (float)page.getWidth();
                int height = Math.max(1,Math.round(page.getHeight() * scale));
                Bitmap newBitmap = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
                // The white fill makes areas the page leaves untouched show as paper rather than
                // transparent.
                newBitmap.eraseColor(0xFFFFFFFF);
                Matrix matrix = new Matrix();
                matrix.setScale(scale,scale);
                try
                {
                    page.render(newBitmap,null,matrix,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                }
                catch(Exception ex)
                {
                    // On failure the new bitmap is freed and the exception reaches the outer
                    // toast, while the previous page stays on screen.
                    newBitmap.recycle();
                    throw ex;
                }
                // The field points to the new bitmap before the old one is recycled, so any later
                // draw uses the new bitmap.
                Bitmap old = bitmap;
                bitmap = newBitmap;
                // The viewport receives the page size in points, and onDraw multiplies it by the
                // viewport's scale to size the drawn rectangle.
                pageView.viewport.page(page.getWidth(),page.getHeight());
                pageView.invalidate();
                if(old != null)
                    old.recycle();
            }
            counter.setText((pageIndex + 1) + " / " + renderer.getPageCount());
            previous.setEnabled(pageIndex > 0);
            next.setEnabled(pageIndex + 1 < renderer.getPageCount());
        }
        catch(Exception ex)
        {
            Toast.makeText(this,"แสดงหน้าไม่ได้",Toast.LENGTH_LONG).show();
        }
    }

    void share()
    {
        // The file is addressed by name through the app's own content authority. The read grant,
        // carried on the ClipData as well, lets the receiving app open it.
        Uri uri = Uri.parse("content://com.evratix.line.files/" + filename);
        Intent intent = new Intent(Intent.ACTION_SEND).setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri("PDF",uri));
        startActivity(Intent.createChooser(intent,"แชร์รายงานยอดขาย"));
    }

    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        state.putInt("page",pageIndex);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onDestroy()
    {
        // The renderer is closed before its descriptor, and the null checks cover an onCreate that
        // failed partway.
        if(renderer != null)
            renderer.close();
        if(descriptor != null)
            try { descriptor.close(); } catch(IOException ignored) {}
        if(bitmap != null)
        {
            bitmap.recycle();
            bitmap = null;
        }
        super.onDestroy();
    }

    class PageView extends View
    {
        /**
         * Holds the pan offset (x, y), the zoom and the page size. PageView feeds it the view
         * size, gestures and button zooms, and reads it back in onDraw.
         */
        final PdfViewport viewport = new PdfViewport();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final ScaleGestureDetector pinch;
        /**
         * Last touch position for pan deltas, plus whether the current gesture moved enough not to
         * count as a tap.
         */
        float lastX, lastY; boolean dragged;

        PageView()
        {
            super(PdfPreviewActivity.this);
            setBackgroundColor(0xFFE7EDF4);
            setContentDescription("เอกสาร PDF ลากเพื่อเลื่อน ใช้สองนิ้วเพื่อขยาย");
            pinch = new ScaleGestureDetector(PdfPreviewActivity.this,new ScaleGestureDetector.SimpleOnScaleGestureListener()
            {
                @Override public boolean onScale(ScaleGestureDetector detector)
                {
                    // Multiplies the current zoom by the pinch factor around the fingers' focus
                    // point.
                    viewport.zoomTo(viewport.zoom * detector.getScaleFactor(),
                        detector.getFocusX(),detector.getFocusY());
                    invalidate();
                    return true;
                }
            });
        }

        @Override protected void onSizeChanged(int width,int height,int oldWidth,int oldHeight)
        {
            viewport.resize(width,height);
        }

        @Override protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            if(bitmap == null) return;
            float scale = viewport.scale();
            // Stretches the one rendered bitmap into the page's on-screen rectangle, so zooming
            // changes only that rectangle and does not re-render the page.
            canvas.drawBitmap(bitmap,null,new RectF(viewport.x,viewport.y,viewport.x + viewport.pageWidth * scale,
                viewport.y + viewport.pageHeight * scale),paint);
        }

        void zoom(float delta)
        {
            // The buttons step the zoom by 0.5 around the view's centre.
            viewport.zoomTo(viewport.zoom + delta,getWidth() / 2f,getHeight() / 2f);
            invalidate();
        }

        @Override public boolean onTouchEvent(MotionEvent event)
        {
            // The pinch detector sees every event first, so the MOVE case can tell whether a pinch
            // is running.
            pinch.onTouchEvent(event);
            switch(event.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX(); lastY = event.getY(); dragged = false; return true;
                case MotionEvent.ACTION_POINTER_UP:
                    // Continue panning from the pointer that stays down
                    int index = event.getActionIndex() == 0 ? 1 : 0;
                    // With two pointers, the one still down has the other index. dragged is set so
                    // that lifting the last finger is not taken as a tap.
                    lastX = event.getX(index); lastY = event.getY(index);
                    dragged = true; return true;
                case MotionEvent.ACTION_MOVE:
                    // Pans only with a single pointer outside a pinch. lastX and lastY update
                    // either way, so the next delta does not jump.
                    if(!pinch.isInProgress() && event.getPointerCount() == 1)
                    {
                        float dx = event.getX() - lastX, dy = event.getY() - lastY;
                        viewport.pan(dx,dy);
                        // Movement totalling more than 2 pixels across x and y turns the gesture
                        // into a drag.
                        if(Math.abs(dx) + Math.abs(dy) > 2) dragged = true;
                        invalidate();
                    }
                    lastX = event.getX(); lastY = event.getY(); return true;
                case MotionEvent.ACTION_UP:
                    // A tap without dragging goes through performClick, which is overridden below
                    // to return true after the default handling.
                    if(!dragged) performClick();
                    return true;
            }
            return true;
        }

        @Override public boolean performClick()
        {
            super.performClick();
            return true;
        }
    }
}
