/* Part of the PDF stand-in (see ShadowPdfRenderer): one page, sized in points and rendered by
 * Apache PDFBox into the app's bitmap through the app's matrix. */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    ShadowPdfRenderer owner;
    int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        owner = Shadow.extract(renderer);
        this.index = index;
    }

    PDRectangle box() { return owner.document.getPage(index).getMediaBox(); }

    @Implementation
    protected int getIndex() { return index; }

    @Implementation
    protected int getWidth() { return Math.round(box().getWidth()); }

    @Implementation
    protected int getHeight() { return Math.round(box().getHeight()); }

    /** Draws the page scaled by the matrix (or to fill the bitmap) over what the bitmap holds. */
    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
        float[] values = new float[9];
        if (transform != null) transform.getValues(values);
        float scale = transform == null ? destination.getWidth() / box().getWidth() : values[Matrix.MSCALE_X];
        try {
            Bitmap page = Images.android(new PDFRenderer(owner.document).renderImage(index, scale));
            Canvas canvas = new Canvas(destination);
            if (clip != null) canvas.clipRect(clip);
            canvas.drawBitmap(page, transform == null ? 0 : values[Matrix.MTRANS_X], transform == null ? 0 : values[Matrix.MTRANS_Y], null);
            page.recycle();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void close() {}
}
