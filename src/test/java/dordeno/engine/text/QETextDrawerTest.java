package dordeno.engine.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Each job of QETextDrawer, called as the engine calls it. */
@RunWith(RobolectricTestRunner.class)
public class QETextDrawerTest {
    static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

    /** Pixels inside the rect whose alpha is above half. */
    static int ink(Bitmap bitmap, float l, float t, float r, float b) {
        int count = 0;
        // Edges are cut to ints and clamped to the bitmap, so a rect reaching past the canvas
        // counts only its visible part.
        for (int y = Math.max(0, (int) t); y < Math.min(bitmap.getHeight(), (int) b); y++)
            for (int x = Math.max(0, (int) l); x < Math.min(bitmap.getWidth(), (int) r); x++)
                if ((bitmap.getPixel(x, y) >>> 24) > 128) count++;
        return count;
    }

    static int ink(Bitmap bitmap, QETextDrawer.QERect box) {
        return ink(bitmap, box.l, box.t, box.r, box.b);
    }

    /** The smallest rect that holds every pixel whose alpha is above half. */
    static Rect inkBounds(Bitmap bitmap) {
        // The bounds start inverted and grow with union. The right and bottom edges are the last
        // inked column and row, so a single pixel at (5,5) has width 0.
        Rect bounds = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1);
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if ((bitmap.getPixel(x, y) >>> 24) > 128) bounds.union(x, y);
        return bounds;
    }

    static int[] pixels(Bitmap bitmap) {
        // The pixels are row-major with a stride of one row: the pixel (x, y) is at y * width + x.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void setFontUsesTheFileWithItsStyle() {
        QETextDrawer drawer = new QETextDrawer();
        assertEquals(0, drawer.setFont(FONT, Typeface.BOLD));
        assertTrue(drawer.mCustomType.isBold());
        assertEquals(FONT, drawer.mFontPath);
        drawer.setText("ab", 30);
        drawer.doMeasure(30, true);
        assertEquals(FONT, drawer.mGlyphsInfo[0].font);
        float fileWidth = drawer.mGlyphsInfo[0].texRect.width();
        // Measuring again with the default face must change the width by more than half a pixel,
        // which shows the file face was the one in use.
        drawer.setFont("", Typeface.BOLD);
        drawer.doMeasure(30, true);
        assertNotEquals(fileWidth, drawer.mGlyphsInfo[0].texRect.width(), 0.5f);
    }

    @Test
    public void setFontFallsBackToTheStyledDefaultFace() {
        QETextDrawer drawer = new QETextDrawer();
        drawer.setFont(FONT, Typeface.NORMAL);
        // A missing file still returns 0 and falls back to the default face in the requested
        // style, with an empty path.
        assertEquals(0, drawer.setFont("/no/such/font.ttf", Typeface.BOLD));
        assertTrue(drawer.mCustomType.isBold());
        assertEquals("", drawer.mFontPath);
        drawer.setFont("", Typeface.NORMAL);
        assertEquals("", drawer.mFontPath);
        assertSame(Typeface.DEFAULT, drawer.mCustomType);
    }

    @Test
    public void setSizePreparesAnArgbCanvas() {
        QETextDrawer drawer = new QETextDrawer();
        // There is no canvas before setSize, so these calls return -1.
        assertEquals(-1, drawer.drawColor(Color.TRANSPARENT));
        assertEquals(-1, drawer.saveState());
        assertEquals(-1, drawer.loadState());
        assertEquals(0, drawer.setSize(30, 20));
        assertEquals(30, drawer.mBitmap.getWidth());
        assertEquals(20, drawer.mBitmap.getHeight());
        assertEquals(Bitmap.Config.ARGB_8888, drawer.mBitmap.getConfig());
        assertEquals(0, drawer.saveState());
        assertEquals(0, drawer.loadState());
        assertEquals(0, drawer.drawColor(Color.BLACK));
    }

    @Test
    public void setSizeRefusesEmptySidesAndClearsOnTheSameSize() {
        QETextDrawer drawer = DrawTextExample.placeGlyphs(FONT, "W", 40);
        assertEquals(-1, drawer.setSize(0, 10));
        assertEquals(-1, drawer.setSize(10, -1));
        drawer.drawFillStroke(Color.BLACK, 0, 0, drawer.TGE_ALL);
        Bitmap bitmap = drawer.mBitmap;
        assertTrue(ink(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight()) > 0);
        // Asking for the size the canvas already has still wipes it.
        assertEquals(0, drawer.setSize(bitmap.getWidth(), bitmap.getHeight()));
        assertEquals(0, ink(drawer.mBitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight()));
    }

    @Test
    public void setTextKeepsTextSizeAndDirection() {
        QETextDrawer drawer = new QETextDrawer();
        drawer.setText("abc", 33);
        assertEquals("abc", drawer.mTextStr);
        assertEquals(33f, drawer.mPaint.getTextSize(), 0f);
        assertEquals(0, drawer.mStringRight2Left);
        // A single right-to-left run anywhere sets the flag for the whole text.
        drawer.setText("abc שלום", 33);
        assertEquals(1, drawer.mStringRight2Left);
        drawer.setText("سلام", 33);
        assertEquals(1, drawer.mStringRight2Left);
    }

    @Test
    public void doMeasureLaysOutLinesAndGlyphs() {
        QETextDrawer drawer = new QETextDrawer();
        drawer.setFont("", Typeface.NORMAL);
        String text = "a😀\nשלום abc\nسلام";
        drawer.setText(text, 40);
        assertEquals(0, drawer.doMeasure(40, true));

        QETextDrawer.QELineInfo[] lines = drawer.mLinesInfo;
        assertEquals(3, lines.length);
        // Lines stack with no gap: each top is the previous bottom.
        assertEquals(lines[0].texRect.b, lines[1].texRect.t, 0.01f);
        assertEquals(lines[1].texRect.b, lines[2].texRect.t, 0.01f);
        assertTrue(lines[0].texRect.height() > 0);

        // line 0: "a", the emoji, and the line break left out of its range
        QETextDrawer.QEGlyphInfo[] glyphs = drawer.mGlyphsInfo;
        assertEquals(0, lines[0].range.begin);
        assertEquals(2, lines[0].range.length);
        assertEquals(drawer.TGE_TEXT, glyphs[0].type);
        assertEquals(drawer.TGE_EMOJI, glyphs[1].type);
        assertEquals("😀", glyphs[1].text);
        // The break keeps a glyph entry at index 2, outside the line's range of length 2.
        assertEquals("\n", glyphs[2].text);
        assertTrue(glyphs[0].texRect.r <= glyphs[1].texRect.l + 0.01f);

        // line 1 is right to left: the Hebrew word stands right of the Latin word
        QETextDrawer.QEGlyphInfo hebrew = null, latin = null;
        for (int i = lines[1].range.begin; i < lines[1].range.begin + lines[1].range.length; i++) {
            if (glyphs[i].text.equals("שלום")) hebrew = glyphs[i];
            if (glyphs[i].text.equals("a")) latin = glyphs[i];
            // Every glyph in a line shares the line's top.
            assertEquals(lines[1].texRect.t, glyphs[i].texRect.t, 0.01f);
        }
        assertTrue(hebrew.isRtl);
        assertTrue(hebrew.texRect.l >= latin.texRect.r);
        assertTrue(lines[1].texRect.r >= hebrew.texRect.r - 0.01f);

        // line 2: the Arabic word is split into joined glyphs that keep the word as context
        int begin = lines[2].range.begin;
        assertTrue(lines[2].range.length > 1);
        assertEquals(glyphs.length, begin + lines[2].range.length);
        int arabicStart = text.indexOf('س');
        for (int i = begin; i < glyphs.length; i++) {
            assertEquals(arabicStart, glyphs[i].contextRange.begin);
            // 4 is the length of the Arabic word, and every joined piece keeps that whole range as
            // context.
            assertEquals(4, glyphs[i].contextRange.length);
        }
        // visual order: the word's first letter is the rightmost glyph
        assertEquals(arabicStart, glyphs[glyphs.length - 1].codeRange.begin);
    }

    @Test
    public void doMeasureOfEmptyTextKeepsTheArrays() {
        QETextDrawer drawer = DrawTextExample.placeGlyphs(FONT, "ab", 30);
        QETextDrawer.QEGlyphInfo[] glyphs = drawer.mGlyphsInfo;
        QETextDrawer.QELineInfo[] lines = drawer.mLinesInfo;
        drawer.setText("", 30);
        assertEquals(0, drawer.doMeasure(30, true));
        assertSame(glyphs, drawer.mGlyphsInfo);
        assertSame(lines, drawer.mLinesInfo);
    }

    @Test
    public void unitRangesAreShiftedAndSplitByDirection() {
        QETextDrawer drawer = new QETextDrawer();
        // The offset shifts every range: "b" at index 1 begins at 6.
        ArrayList<QETextDrawer.QERange> chars = drawer.getUnitRange("ab", 0, 5);
        assertEquals(2, chars.size());
        assertEquals(6, chars.get(1).begin);
        assertEquals(1, chars.get(1).length);

        // the Latin run splits into characters, the Hebrew run into words
        ArrayList<QETextDrawer.QERange> mixed = drawer.getLineRange("ab שלום עולם", 0, 10);
        // With offset 10, "a" begins at 10. The last Hebrew word sits at index 8 of the string,
        // giving 18 and a length of 4.
        assertEquals(10, mixed.get(0).begin);
        assertEquals(1, mixed.get(0).length);
        QETextDrawer.QERange last = mixed.get(mixed.size() - 1);
        assertEquals(18, last.begin);
        assertEquals(4, last.length);

        // Spaces become ranges of their own, so three words give 5 ranges; "big" is range 2 at 6,
        // length 3.
        assertEquals(0, drawer.splitWord("hello big world"));
        assertEquals(5, drawer.mWordRanges.length);
        assertEquals(6, drawer.mWordRanges[2].begin);
        assertEquals(3, drawer.mWordRanges[2].length);
    }

    @Test
    public void setGlyphInfoMarksRepeatsThatAreNotDrawnAgain() {
        QETextDrawer drawer = DrawTextExample.placeGlyphs(FONT, "abab", 40);
        QETextDrawer.QEGlyphInfo[] glyphs = drawer.mGlyphsInfo;
        for (int i = 2; i < 4; i++) {
            // The second "ab" repeats glyphs 0 and 1, so it is marked 1 and not drawn.
            assertEquals(0, drawer.setGlyphInfo(i, glyphs[i].texRect.l, glyphs[i].texRect.t + glyphs[i].ascent, 1));
        }
        // Only indices 0 to length - 1 are accepted.
        assertEquals(-1, drawer.setGlyphInfo(4, 0, 0, 0));
        assertEquals(-1, drawer.setGlyphInfo(-1, 0, 0, 0));
        drawer.drawFillStroke(Color.BLACK, 0, 0, drawer.TGE_ALL);
        assertTrue(ink(drawer.mBitmap, glyphs[0].texRect) > 20);
        assertEquals(0, ink(drawer.mBitmap, glyphs[2].texRect));
        assertEquals(0, ink(drawer.mBitmap, glyphs[3].texRect));
    }

    @Test
    public void drawFillStrokeFillsOrOutlinesAtThePlacedOrigin() {
        QETextDrawer drawer = DrawTextExample.placeGlyphs(FONT, "I", 100);
        QETextDrawer.QEGlyphInfo glyph = drawer.mGlyphsInfo[0];
        // The canvas is widened by 20 so the glyph, moved 10 px right, still fits.
        drawer.setSize(drawer.mBitmap.getWidth() + 20, drawer.mBitmap.getHeight());
        drawer.setGlyphInfo(0, glyph.texRect.l + 10, glyph.texRect.t + glyph.ascent, 0);
        drawer.drawFillStroke(Color.BLUE, 0, 0, drawer.TGE_ALL);
        Rect filled = inkBounds(drawer.mBitmap);
        int centerX = filled.centerX(), centerY = filled.centerY();
        assertEquals(Color.BLUE, drawer.mBitmap.getPixel(centerX, centerY));
        // the stem moved 10 px right of its box
        assertTrue(filled.left >= glyph.texRect.l + 10 + glyph.pathPadding.l - 2);

        drawer.drawColor(Color.TRANSPARENT);
        // An outline leaves the middle of the stem empty but still inks near the edges.
        drawer.drawFillStroke(Color.BLUE, 0, 1, drawer.TGE_ALL);
        assertEquals(0, drawer.mBitmap.getPixel(centerX, centerY) >>> 24);
        assertTrue(ink(drawer.mBitmap, glyph.texRect.l, glyph.texRect.t, glyph.texRect.r + 20, glyph.texRect.b) > 20);
    }

    @Test
    public void drawFillStrokeDrawsTextOrEmojiByType() {
        QETextDrawer drawer = DrawTextExample.placeGlyphs("", "a😀", 40);
        QETextDrawer.QEGlyphInfo text = drawer.mGlyphsInfo[0], emoji = drawer.mGlyphsInfo[1];
        assertEquals(drawer.TGE_EMOJI, emoji.type);
        drawer.drawFillStroke(Color.BLACK, 0, 0, drawer.TGE_TEXT);
        assertTrue(ink(drawer.mBitmap, text.texRect) > 20);
        assertEquals(0, ink(drawer.mBitmap, emoji.texRect));
        drawer.drawColor(Color.TRANSPARENT);
        drawer.drawFillStroke(Color.BLACK, 0, 0, drawer.TGE_EMOJI);
        assertEquals(0, ink(drawer.mBitmap, text.texRect));
        assertTrue(ink(drawer.mBitmap, emoji.texRect) > 100);
    }

    @Test
    public void emojiOver256PxLandsInItsBox() {
        QETextDrawer drawer = DrawTextExample.placeGlyphs("", "a😀", 300);
        QETextDrawer.QERect box = drawer.mGlyphsInfo[1].texRect;
        drawer.drawFillStroke(Color.BLACK, 0, 0, drawer.TGE_EMOJI);
        Rect inked = inkBounds(drawer.mBitmap);
        // 10 px of horizontal slack is allowed, but none vertically.
        assertTrue(inked.left >= box.l - 10 && inked.right <= box.r + 10);
        assertTrue(inked.width() > 0.6f * box.width());
        assertTrue(inked.top >= box.t && inked.bottom <= box.b);
        assertTrue(inked.height() > 0.5f * box.height());
    }

    @Test
    public void embossFilterChangesThePixelsUntilCleared() {
        QETextDrawer drawer = DrawTextExample.placeGlyphs(FONT, "O", 100);
        drawer.drawFillStroke(0xff808080, 0, 0, drawer.TGE_ALL);
        int[] plain = pixels(drawer.mBitmap);

        drawer.drawColor(Color.TRANSPARENT);
        drawer.setEmbossFilter(1, 1, 1, 0.5f, 10, 0.1f);
        drawer.drawFillStroke(0xff808080, 0, 0, drawer.TGE_ALL);
        int[] embossed = pixels(drawer.mBitmap);
        int changed = 0;
        // Only the lowest byte (blue) is compared. The gray's 0x80 must move by more than 16 to
        // count as changed.
        for (int i = 0; i < plain.length; i++) if (Math.abs((plain[i] & 0xff) - (embossed[i] & 0xff)) > 16) changed++;
        assertTrue(changed > 100);

        drawer.drawColor(Color.TRANSPARENT);
        drawer.clearFilter();
        drawer.drawFillStroke(0xff808080, 0, 0, drawer.TGE_ALL);
        // After clearFilter the output must match the unfiltered drawing pixel for pixel.
        assertArrayEquals(plain, pixels(drawer.mBitmap));
    }

    @Test
    public void fetchPathAtCachesContoursOfPoints() {
        QETextDrawer drawer = DrawTextExample.placeGlyphs(FONT, "oI", 60);
        assertEquals(-1, drawer.fetchPathAt(-1));
        // "oI" has two glyphs, so only 0 and 1 are valid.
        assertEquals(-1, drawer.fetchPathAt(2));
        assertEquals(0, drawer.fetchPathAt(0));
        Object[] contours = (Object[]) drawer.mPathCache[0];
        // "o" has two contours, the outer ring and the hole.
        assertEquals(2, contours.length);
        for (Object contour : contours) {
            float[] points = (float[]) contour;
            // Each point takes 4 floats: x, y, then the tangent's x and y.
            assertEquals(0, points.length % 4);
            assertTrue(points.length >= 12);
            for (int i = 0; i < points.length; i += 4) {
                // points lie on the outline above the baseline (o overshoots it a little), tangents are unit vectors
                assertTrue(points[i + 1] <= 2f);
                assertEquals(1f, Math.hypot(points[i + 2], points[i + 3]), 0.01f);
            }
        }
    }

    @Test
    public void drawGlyphPathAtFillsTheOutlineInWhite() {
        QETextDrawer drawer = DrawTextExample.placeGlyphs(FONT, "II", 100);
        // (30, 90) is the glyph's origin, with the baseline at y = 90.
        drawer.drawGlyphPathAt(0, 30, 90);
        Rect inked = inkBounds(drawer.mBitmap);
        assertEquals(90, inked.bottom, 2);
        assertEquals(30 + drawer.mGlyphsInfo[0].pathPadding.l, inked.left, 2);
        assertEquals(Color.WHITE, drawer.mBitmap.getPixel(inked.centerX(), inked.centerY()));

        // new text with as many glyphs draws its own outline, not the one cached for the old text
        drawer.setText("-I", 100);
        drawer.doMeasure(100, true);
        drawer.drawColor(Color.TRANSPARENT);
        drawer.drawGlyphPathAt(0, 30, 90);
        // "-" is far shorter than "I", so a height under half shows the cached outline was not
        // reused.
        assertTrue(inkBounds(drawer.mBitmap).height() < inked.height() / 2);
    }

    @Test
    public void drawGlyphAtDrawsThatGlyphOnly() {
        QETextDrawer drawer = DrawTextExample.placeGlyphs(FONT, "Il", 100);
        drawer.drawGlyphAt(1, 40, 90);
        Rect inked = inkBounds(drawer.mBitmap);
        assertEquals(90, inked.bottom, 2);
        assertEquals(40 + drawer.mGlyphsInfo[1].pathPadding.l, inked.left, 2);
        // Ink narrower than the box shows that only the one glyph was drawn.
        assertTrue(inked.width() < drawer.mGlyphsInfo[1].texRect.width());
    }

    @Test
    public void clearAndDebugBitmapRecycleTheBitmap() {
        QETextDrawer drawer = DrawTextExample.placeGlyphs(FONT, "a", 30);
        Bitmap bitmap = drawer.mBitmap;
        drawer.clear();
        assertTrue(bitmap.isRecycled());
        assertEquals(null, drawer.mBitmap);

        Bitmap other = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // debugBitmap recycles the bitmap it is given, so the caller must not use it afterwards.
        QETextDrawer.debugBitmap(other, "test");
        assertTrue(other.isRecycled());
    }
}
