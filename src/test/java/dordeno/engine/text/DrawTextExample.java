package dordeno.engine.text;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Does the engine's part: sets a font and a text, lays it out, places every glyph at its own box,
 * draws them and writes the bitmap to a PNG. Run it with
 * mvn -q test -Dtest=DrawTextExample -Dtext="..." -Dsize=48 -Dout=text.png [-Dfont=path.ttf]
 */
@RunWith(RobolectricTestRunner.class)
public class DrawTextExample {
    @Test
    public void draw() throws Exception {
        String text = System.getProperty("text", "Hello");
        // A non-numeric -Dsize throws NumberFormatException here, before any drawing.
        float size = Float.parseFloat(System.getProperty("size", "48"));
        String font = System.getProperty("font", "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        String out = System.getProperty("out", "text.png");

        QETextDrawer drawer = placeGlyphs(font, text, size);
        if (drawer == null) {
            System.out.println("Nothing to draw: the text is empty.");
            return;
        }
        // The color is opaque ARGB. The tests show that 0 as the third argument fills the glyphs
        // and 1 only outlines them.
        drawer.drawFillStroke(0xff202080, 0, 0, drawer.TGE_ALL);
        try (OutputStream stream = new FileOutputStream(out)) {
            drawer.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }

        for (QETextDrawer.QELineInfo line : drawer.mLinesInfo) {
            System.out.printf("line: glyphs %d+%d, box %s%n", line.range.begin, line.range.length, box(line.texRect));
        }
        for (QETextDrawer.QEGlyphInfo glyph : drawer.mGlyphsInfo) {
            System.out.printf("glyph \"%s\": type %d, box %s%n", glyph.text, glyph.type, box(glyph.texRect));
        }
        System.out.println("Wrote " + out + " (" + drawer.mBitmap.getWidth() + "x" + drawer.mBitmap.getHeight() + ")");
    }

    /**
     * Lays the text out, sizes the canvas to the text box and places every glyph at its own box;
     * null when setSize refuses the box.
     */
    static QETextDrawer placeGlyphs(String font, String text, float size) {
        QETextDrawer drawer = new QETextDrawer();
        drawer.setFont(font, Typeface.NORMAL);
        drawer.setText(text, size);
        drawer.doMeasure(size, true);
        float width = 0, height = 0;
        // Line boxes are measured from the origin, so their right and bottom edges alone bound the
        // text.
        for (QETextDrawer.QELineInfo line : drawer.mLinesInfo) {
            width = Math.max(width, line.texRect.r);
            height = Math.max(height, line.texRect.b);
        }
        // Sides are rounded up so fractional edges stay inside: r = 120.3 gives a width of 121.
        // Empty text gives a height of 0, which setSize refuses with -1.
        if (drawer.setSize((int) Math.ceil(width), (int) Math.ceil(height)) < 0) {
            return null;
        }
        for (int i = 0; i < drawer.mGlyphsInfo.length; i++) {
            QETextDrawer.QEGlyphInfo glyph = drawer.mGlyphsInfo[i];
            // The y passed is the baseline, top plus ascent. The last argument 0 means the glyph
            // is drawn; 1 marks a repeat that is skipped.
            drawer.setGlyphInfo(i, glyph.texRect.l, glyph.texRect.t + glyph.ascent, 0);
        }
        return drawer;
    }

    private static String box(QETextDrawer.QERect r) {
        return String.format("[%.1f, %.1f, %.1f, %.1f]", r.l, r.t, r.r, r.b);
    }
}
