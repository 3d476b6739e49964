/*
 * Lays out a string into per-glyph rectangles and draws those glyphs onto an owned ARGB bitmap
 * with Android text APIs. A caller sets the font, bitmap size and text, then doMeasure splits each
 * StaticLayout line into bidi, word or character runs, merges ligature-like runs, and fills
 * mLinesInfo and mGlyphsInfo with rectangles, metrics and char ranges. The caller then writes each
 * glyph's draw position and repeat flag back through setGlyphInfo before drawGlyphs,
 * drawFillStroke, drawGlyphAt or drawGlyphPathAt render into mCanvas. mPaint carries size,
 * typeface, style and mask filter from one call to the next. Glyph outlines are sampled lazily
 * into mPathCache, which is resized to match mGlyphsInfo whenever the lengths differ.
 */
package dordeno.engine.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.io.File;
import java.text.Bidi;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

public class QETextDrawer {
    /**
     * Axis-aligned rectangle given by its left, top, right and bottom edges; width and height are
     * plain differences, so they turn negative if the edges are swapped.
     */
    public static class QERect {
        public float l,t,r,b;
        public QERect(){
            l = t = r = b = 0.0f;
        }
        public void setValues(float L,float T,float R,float B){
            l = L; r = R; t = T; b = B;
        }
        public QERect (float L,float T,float R,float B){
            setValues(L, T, R, B);
        }
        public float width() {
            return r - l;
        }
        public float height() {
            return b - t;
        }
    };
    public static class QSize {
        public float x = 0.0f, y = 0.0f;
        public QSize(){}
        public QSize(float a,float b){
            x = a; y = b;
        }
    };
    /**
     * Half-open range [begin, begin+length). In glyphs it holds char indices into mTextStr; in
     * QELineInfo it holds indices into mGlyphsInfo.
     */
    public static class QERange {
        public int begin, length;
        public QERange(int b,int l){
            begin = b; length = l;
        }
    };
    /**
     * Result for one layout line from doMeasure: texRect covers the line's vertical band and the
     * summed width of its runs, and range selects the line's glyphs in mGlyphsInfo.
     */
    public static class QELineInfo {
        public QERect texRect = new QERect();
        public QERange range = new QERange(0, 0);	// glyph range
        public float ascent = 0.0f;
    }
    /**
     * One measured glyph cluster. codeRange is its chars in mTextStr, contextRange is the
     * enclosing run passed as shaping context to drawTextRun, texRect is its measured slot, and
     * pathPadding is the offset of its ink bounds from that slot.
     */
    public static class QEGlyphInfo {
        public String text = "";			// glyph text, used to caculate repeated glyphs

        public String font = "";			// the font file path
        public QERect texRect = new QERect();		// texture rect at canvas
        public QERect pathPadding = new QERect();	// padding region of the glyph path
        public QERange codeRange = new QERange(0,0);
        public QERange contextRange = new QERange(0,0);	// own context range
        public boolean isRtl = false;
        public float ascent = 0.0f;
        public float descent = 0.0f;
        public float shiftX = 0.0f, shiftY = 0.0f;	// shifting value, set by caller, outside.
        public int type = 1;		// 1 -- text; 2 -- emoji;
        public int repeat = 0; 			// whether its repeat
    }

    protected String mTextStr = "";
	protected String mFontPath = "";
    protected TextPaint mPaint;
	protected Typeface mDefaultType;

	/**
	 * Set to 1 by setText when the text holds any strong right-to-left code point, otherwise 0.
	 */
	protected int mStringRight2Left = 0;
	// word ranges filled by splitWord
	protected QERange[] mWordRanges = new QERange[0];
	/**
	 * Parallel to mGlyphsInfo: each slot stays null until fetchPathAt stores an Object[] of
	 * per-contour float[] arrays for that glyph.
	 */
	protected Object[] mPathCache = new Object[0];

    protected Typeface mCustomType;
	protected Bitmap mBitmap;
	protected Canvas mCanvas;

    protected QEGlyphInfo[] mGlyphsInfo = new QEGlyphInfo[0];
    protected QELineInfo[] mLinesInfo = new QELineInfo[0];

    public QETextDrawer(){
	    // Subpixel positioning and antialiasing are on, and the size is 20 px until setText or
	    // doMeasure sets another.
	    mPaint = new TextPaint(TextPaint.SUBPIXEL_TEXT_FLAG|TextPaint.ANTI_ALIAS_FLAG);
		mCustomType = mDefaultType = createFaceByStyle(Typeface.DEFAULT, Typeface.NORMAL);
		mPaint.setTextSize(20.0f);
		mPaint.setTypeface(mDefaultType);
    }

	/**
	 * Releases the paint, typefaces and canvas and recycles the bitmap. Measuring and drawing
	 * dereference mPaint and mCanvas, so call this only once the drawer is no longer used.
	 */
	public void clear(){
		mPaint = null;
		mCustomType = null;
		mDefaultType = null;
		mCanvas = null;
		if ( null != mBitmap ) {
			if ( !mBitmap.isRecycled()) {
				mBitmap.recycle();
			}
			mBitmap = null;
		}
	}

	/**
	 * Runs clear when the object is collected, so the bitmap gets recycled even if clear was never
	 * called.
	 */
	@Override
	protected void finalize() {
		clear();
	}

	/**
	 * Returns tf unchanged for NORMAL. For any other style it returns the styled derivative,
	 * falling back to tf when Typeface.create yields null.
	 */
	protected Typeface createFaceByStyle(Typeface tf,int style){
		if ( Typeface.NORMAL == style ) return tf;
		Typeface styleFont = Typeface.create(tf, style);
		return null == styleFont? tf: styleFont;
	}

	/**
	 * A range counts as emoji when getTextPath yields an empty outline and the text contains no
	 * space or newline. The space and newline test covers the whole text argument, not only
	 * start..end.
	 */
	protected boolean isEmoji(TextPaint paint,String text,int start,int end){
		Path path = new Path();
		paint.getTextPath(text, start, end, 0.0f, 0.0f, path);
		boolean hasNoPath = path.isEmpty();
		return hasNoPath? !text.contains(" ") && !text.contains("\n"): false;
	}

    /**
     * Loads the font file into mCustomType in the given style and remembers its path. An empty
     * path or a load exception falls back to the styled default face and clears mFontPath.
     * mDefaultType is rebuilt in the same style either way, and the result is 0 in every case.
     */
    public int setFont(String path,int style) {
        boolean fontIsInvalid = false;
        if (null == path || 0 == path.length()) {
            fontIsInvalid = true;
        } else {
            try {
                File file = new File(path);
                Typeface tf = Typeface.createFromFile(file);
				mCustomType = createFaceByStyle(tf, style);
				mFontPath = path;
            } catch (Exception e) {
            	Log.e("JAVA QETextDrawer","setFont() > loading font exception! "+e.getMessage());
                fontIsInvalid = true;
            }
        }
        if (fontIsInvalid) {
        		mCustomType = createFaceByStyle(Typeface.DEFAULT, style);
        		mFontPath = "";
        }
		mDefaultType = createFaceByStyle(Typeface.DEFAULT,style);
    	return 0;
    }

    /**
     * Returns -1 for a non-positive size or a failed allocation. A bitmap of the same size that
     * already has a canvas is reused and cleared. Otherwise the old bitmap is recycled and
     * replaced by a new ARGB_8888 bitmap with its own canvas.
     */
    public int setSize(int w, int h) {
    	if (w <= 0 || h <= 0)
    		return -1;
    	else if (null != mBitmap && mBitmap.getWidth() == w && mBitmap.getHeight() == h && null != mCanvas) {
			drawColor(Color.TRANSPARENT);
			return 0;
    	} else {
    		try {
    			// clear cache
    			if (null != mBitmap) {
    				mCanvas = null;
    				if ( !mBitmap.isRecycled() ) {
						mBitmap.recycle();
					}
    				mBitmap = null;
    			}
    			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    			mCanvas = new Canvas(mBitmap);
    		} catch (Exception e) {
            	Log.e("JAVA QETextDrawer", "setSize() > exception: " + e.getMessage());
    			return -1;
    		}
    	}
    	return 0;
    }

    /**
     * Stores only the text, the size and the RTL flag; glyph and line data stay stale until
     * doMeasure runs again.
     */
    public int setText(String text, float size) {
    	mTextStr = text;
		mPaint.setTextSize(size);
		mStringRight2Left = isRtl(text)? 1: 0;
    	return 0;
    }

	/**
	 * Walks code points rather than chars, so a surrogate pair is classified as one character. It
	 * returns true at the first R or AL directionality, so a single such letter anywhere marks the
	 * whole string as RTL.
	 */
	protected boolean isRtl(String text) {
		if (null == text) {
			return false;
		}

		int textLength = text.length();

		// convert to code points
		int codePointCount = text.codePointCount(0, textLength);

		for (int charIndex = 0, codePointIndex = 0; codePointIndex < codePointCount; codePointIndex++) {
			int codePoint = text.codePointAt(charIndex);

			switch (Character.getDirectionality(codePoint)) {	// right-to-left character
				case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
				case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC: {
					return true;
				}
			}

			charIndex += Character.charCount(codePoint);
		}
		return false;
	}

	/**
	 * Inclusive test over code points. For example, limits 0x600..0x6FF match any character in the
	 * Arabic block, and 0..127 match any ASCII character.
	 */
	protected boolean containsUnicode(String text,int lowerLimit,int higherLimit) {
		if(null == text) {
			return false;
		}

		int textLength = text.length();

		// convert to code points
		int codePointCount = text.codePointCount(0, textLength);

		for (int charIndex = 0, codePointIndex = 0; codePointIndex < codePointCount; codePointIndex++) {
			int codePoint = text.codePointAt(charIndex);

			if(codePoint >= lowerLimit && codePoint <= higherLimit ) {
				return true;
			}

			charIndex += Character.charCount(codePoint);
		}
		return false;
	}

	/**
	 * @param wordUnit 1 -- word; 0 -- char;
	 */
	public ArrayList<QERange> getUnitRange(String textStr,int wordUnit,int offset){
		// Character mode yields grapheme clusters; word mode yields words and also the spaces and
		// punctuation between them. Each range is shifted by offset so that it indexes the full
		// string: "ab cd" in word mode at offset 10 gives (10,2), (12,1), (13,2).
		BreakIterator breakIter;
		if ( 0 == wordUnit ) {
			breakIter = BreakIterator.getCharacterInstance();
		} else {
			breakIter = BreakIterator.getWordInstance();
		}

		ArrayList<QERange> rngList = new ArrayList<QERange>();
		breakIter.setText(textStr);
		int iterStart = breakIter.first();
		for (int iterNext = breakIter.next(); BreakIterator.DONE != iterNext; iterNext = breakIter.next()) {
			QERange range = new QERange(iterStart + offset,iterNext - iterStart);
			rngList.add(range);
			iterStart = iterNext;
		}
		return rngList;
	}

	/**
	 * wordUnit applies only when the text needs no bidi processing. Mixed-direction text is
	 * segmented one bidi run at a time, with the run's embedding level passed as wordUnit, so
	 * level 0 splits into characters and any nonzero level into words. Adding the run start to
	 * offset keeps every range indexed into the full string.
	 */
	public ArrayList<QERange> getLineRange(String textStr,int wordUnit,int offset){
		ArrayList<QERange> lineList = new ArrayList<QERange>();
		boolean isBidi = Bidi.requiresBidi(textStr.toCharArray(), 0, textStr.length());
		if ( isBidi ) {
			Bidi bidi = new Bidi(textStr,Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
			int runCount = bidi.getRunCount();
			for(int runIndex=0;runIndex<runCount;runIndex++){
				int runStart = bidi.getRunStart(runIndex);
				int runLimit = bidi.getRunLimit(runIndex);
				int runLevel = bidi.getRunLevel(runIndex);
				int totalOffset = offset + runStart;
				String textSub = textStr.substring(runStart,runLimit);
				ArrayList<QERange> rngList = getUnitRange(textSub,runLevel,totalOffset);
				lineList.addAll(rngList);
			}
		} else {
			ArrayList<QERange> rngList = getUnitRange(textStr,wordUnit,offset);
			lineList.addAll(rngList);
		}
		return lineList;
	}

    /**
     * Thin wrappers over Canvas.save and restore that return -1 when there is no canvas; as with
     * Canvas, calls must be paired.
     */
    public int saveState() {
    	if (null == mCanvas) return -1;
    	mCanvas.save();
    	return 0;
    }

    public int loadState() {
    	if (null == mCanvas) return -1;
    	mCanvas.restore();
    	return 0;
    }

    /**
     * PorterDuff CLEAR makes the target pixels fully transparent; setSize relies on this to wipe a
     * bitmap it reuses.
     */
    public int drawColor(int color) {
		if (null == mCanvas)
			return -1;
        mCanvas.drawColor(color, PorterDuff.Mode.CLEAR);
        return 0;
    }

	protected boolean nullEmpty(String str){
		return (null == str || 0 == str.length());
	}

	/**
	 * Strips whole repeated copies of trimBy from both ends, so "--a--" trimmed by "-" gives "a".
	 * The suffix loop works on what the prefix loop left.
	 */
	protected String trimStringByString(String text,String trimBy){
		int beginIndex = 0;
		int endIndex = text.length();

		while (text.substring(beginIndex, endIndex).startsWith(trimBy)) {
			beginIndex += trimBy.length();
		}
		while (text.substring(beginIndex, endIndex).endsWith(trimBy)) {
			endIndex -= trimBy.length();
		}

		return text.substring(beginIndex, endIndex);
	}

    /**
     * Returns 0 and keeps earlier results when the text is empty. Each line's glyphs are appended
     * to glyphList in visual order, and the line records its start index and count, so
     * mLinesInfo[i].range indexes the final mGlyphsInfo.
     */
    public int doMeasure(float pointSize,boolean splitTextRuns){
		if (nullEmpty(mTextStr))
			return 0;
		mPaint.setTextSize(pointSize);
		mPaint.setTypeface(mCustomType);
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		// Line height is the full top-to-bottom extent plus leading. With top -20, bottom 5 and
		// leading 1 this gives a height of 26, an ascent of 20 and a descent of 6.
		final float fontHeight = Math.abs(fm.bottom) + Math.abs(fm.top) + Math.abs(fm.leading);
		final float ascent  = Math.abs(fm.top);
		final float descent  = Math.abs(fm.bottom+fm.leading);
        // With a width of 100000 px, lines break at newlines and wrap only beyond that width.
        // Spacing multiplier 1 and extra 0 keep the line metrics the font gives.
        StaticLayout layout = new StaticLayout(mTextStr, mPaint, 100000, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		int lineCount = layout.getLineCount();

		mLinesInfo = new QELineInfo[lineCount];
		for(int i=0;i<lineCount;i++){
			mLinesInfo[i] = new QELineInfo();
		}

        ArrayList<QEGlyphInfo> glyphList = new ArrayList<QEGlyphInfo>();

        // for each line
        float shiftY = 0.0f;
		// Gathers the text of every glyph in the whole string so that repeated RTL glyph texts can
		// be numbered below.
		ArrayList<String> charactersPool = new ArrayList<String>();
        for(int i=0;i<lineCount;i++){
        		int lineStart = layout.getLineStart(i);
        		int lineEnd = layout.getLineEnd(i);
        		String lineText = mTextStr.substring(lineStart,lineEnd);
			// Offset lineStart makes the run ranges index mTextStr directly, and wordUnit 0 splits
			// plain left-to-right lines per character.
			ArrayList<QERange> runRangesInLine = getLineRange(lineText,0,lineStart);

			// Merging happens on logical order, before any RTL reversal, so only neighbours that
			// are adjacent in the text can combine.
			mergeLigatureGlyph(mPaint,mTextStr,runRangesInLine);

			boolean isLineRtl = Layout.DIR_RIGHT_TO_LEFT == layout.getParagraphDirection(i);
			boolean hasLineBreak = lineText.contains("\n");
			// Runs arrive in logical order; for right-to-left paragraphs they are reversed into
			// visual order while a trailing newline run stays last, so [A, B, \n] becomes [B, A,
			// \n].
			if (isLineRtl && runRangesInLine.size() > 0) {
				QERange lastRunRange = runRangesInLine.get(runRangesInLine.size()-1);
				String lastRunText = mTextStr.substring(
						lastRunRange.begin,
						lastRunRange.begin + lastRunRange.length );

				// reverse the run order of the RTL line
				if ( runRangesInLine.size() > 1 ) {
					// whether has line-break
					if ( hasLineBreak ) {
						// move the line-break to the tail ...
						QERange value = runRangesInLine.remove(runRangesInLine.size() - 1);
						Collections.reverse(runRangesInLine);
						runRangesInLine.add(value);
					} else
						Collections.reverse(runRangesInLine);
				}
			}

        		QELineInfo lineInfo = mLinesInfo[i];
        		// The line's char range in mTextStr; its length tells a line holding only a
        		// newline apart from one that ends with a newline.
        		QERange lineRange = new QERange(lineStart,lineEnd - lineStart);
        		lineInfo.ascent = ascent;

        		// Each line rectangle starts at x=0 and is stacked directly below the previous
        		// line; its right edge becomes the summed run widths at the end of the line.
        		QERect lineRect = lineInfo.texRect;
        		lineRect.l = 0.0f;
        		lineRect.r = lineRect.l;
        		lineRect.t = shiftY;
        		lineRect.b = lineRect.t+fontHeight;
        		shiftY += fontHeight;
				// for each line, x shift should be reset
        		float shiftX = 0.0f;

        		ArrayList<QEGlyphInfo> lineGlyphs = new ArrayList<QEGlyphInfo>();
			for ( QERange runRange : runRangesInLine) {
				String runText = mTextStr.substring(
						runRange.begin,
						runRange.begin + runRange.length );

				if ( runText.length() == 0 ) continue;
				boolean handleWholeRun = true;

				// Emoji runs stay one glyph. Arabic runs, and left-to-right runs with ASCII inside
				// an RTL line, are split, but only from API 23 on (where hasGlyph and
				// getRunAdvance exist) and only when splitTextRuns is true.
				int runType = TGE_TEXT;
				// whether the run is emoji
				boolean isRunRtl = isRtl(runText);
				if ( !runText.equals("\n") ) {
					runType = isEmoji(mPaint, runText, 0, runText.length()) ? TGE_EMOJI : TGE_TEXT;
					if ( runType == TGE_EMOJI ) {
						handleWholeRun = true;
					}

					// Arabic character: U+0600 ~ U+06FF
					if ( containsUnicode(runText, 0x600, 0x6FF) ) { // Arabic in Unicode range 0600–06FF
						handleWholeRun = false;
					}

					// fix a EN string which is in a RTL line ...
					if ( isLineRtl && !isRunRtl && containsUnicode(runText,0,127) ){
						handleWholeRun = false;
					}

				}

				if (!handleWholeRun) handleWholeRun = Build.VERSION.SDK_INT < Build.VERSION_CODES.M; // API level 23
				if (!handleWholeRun) handleWholeRun = !splitTextRuns;

				// do layout
				if ( runType == TGE_EMOJI ) {
					mPaint.setTypeface(mDefaultType);
				} else {
					mPaint.setTypeface(mCustomType);
				}

				float lastCaretPos = 0.0f;
				float runWidth = 0.0f;
				// A newline run has zero width. Before API 23 the run is measured with
				// measureText; from API 23 getRunAdvance measures the whole run in its own
				// direction, with the run as context.
				if ( !runText.equals("\n") ) {
					if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
						runWidth = mPaint.measureText(runText, 0, runRange.length);
					} else {
						runWidth = mPaint.getRunAdvance(
								runText,
								0, runRange.length,
								0, runRange.length,
								isRunRtl,
								runRange.length);
					}
				}
				// For an RTL run, shiftX moves to the run's right edge first and its glyphs are
				// laid out leftwards from there. LTR runs advance shiftX only after their glyphs,
				// at the end of the run loop.
				if (isRunRtl) {
					shiftX += runWidth;
				}
				float shiftXCopy = shiftX;
				ArrayList<QEGlyphInfo> rangeGlyphs = new ArrayList<QEGlyphInfo>();
				// k walks the run's chars and skips ahead when chars are grouped; with
				// handleWholeRun, a single pass covers the whole run.
				for(int k=0;k<runRange.length;k++) {
					int charStartInTotal = runRange.begin + k;
					int charEndInTotal = runRange.begin + k + 1;
					int caretOffset = k+1;

					// use the whole run as one glyph
					if ( handleWholeRun ) {
						charStartInTotal = runRange.begin;
						charEndInTotal = runRange.begin + runRange.length;
						caretOffset = runRange.length;
					} else if ( runRange.length > 1 && (k+1) < (runRange.length) ){
						mPaint.setTypeface(mDefaultType);
						// merge the characters for group search
							float lastGroupWidth = -1.0f;
							for (int charExtend = (runRange.length - 1) - k; charExtend > 0; charExtend--) {
								String testText = mTextStr.substring(charStartInTotal, charEndInTotal + charExtend);
								if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M  ||  mPaint.hasGlyph(testText) ) {
									k += charExtend;
									caretOffset += charExtend;
									charEndInTotal += charExtend;
									break;
								} else {
									float currentWidth = mPaint.measureText(testText, 0, testText.length());
									if ( lastGroupWidth > 0.0f ) {
										if ( currentWidth == lastGroupWidth ){
											k += charExtend + 1;
											caretOffset += charExtend + 1;
											charEndInTotal += charExtend + 1;
											break;
										}
									}
									lastGroupWidth = currentWidth;
								}
							}
						// Restores the run's own typeface after the search measured with
						// mDefaultType.
						if ( runType == TGE_EMOJI ) {
							mPaint.setTypeface(mDefaultType);
						} else {
							mPaint.setTypeface(mCustomType);
						}
					}

					QEGlyphInfo glyph = new QEGlyphInfo();
					glyph.type = runType;
					glyph.ascent = ascent;
					glyph.descent = descent;
					// The glyph keeps a reference to the run's range object as shaping context;
					// the ligature merge for this line has already finished, so that range no
					// longer changes.
					glyph.contextRange = runRange;

					glyph.codeRange.begin = charStartInTotal;
					glyph.codeRange.length = charEndInTotal-charStartInTotal;
					glyph.isRtl = isRunRtl;
					// The glyph slot spans the line's band vertically; its horizontal edges are
					// set after the width is known.
					glyph.texRect = new QERect(0,lineRect.t,0,lineRect.b);
					if ( runType == TGE_EMOJI ){
						glyph.font = "";
					} else {
						glyph.font = mFontPath;
					}
					glyph.text = mTextStr.substring(charStartInTotal,charEndInTotal);
					charactersPool.add(glyph.text);
					// A repeated RTL glyph text gets its occurrence count appended, so the third
					// "x" met in the string becomes "x_3". LTR texts are left unchanged but still
					// count in the pool.
					if ( glyph.isRtl ) {
						int occurrences = Collections.frequency(charactersPool, glyph.text);
						if ( occurrences > 1 ) {
							glyph.text = glyph.text + String.format(Locale.getDefault(),"_%d",occurrences);
						}
					}

					// compute caret position ...
					float caretPos;
					// The caret after a glyph is the advance from the run start to caretOffset,
					// and the glyph's width is the gap from the previous caret. For "abc" split
					// per character, with advances 10, 20 and 30, each glyph is 10 wide.
					if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
						caretPos = mPaint.measureText(runText, 0, runRange.length);
					} else {
						caretPos = mPaint.getRunAdvance(runText,
								0, runRange.length,
								0, runRange.length,
								isRunRtl,
								caretOffset);
					}
					float glyphWidth = caretPos - lastCaretPos;
					lastCaretPos = caretPos;

					// A newline glyph on a line with other text takes no horizontal slot. RTL
					// glyphs fill leftwards from shiftXCopy, LTR glyphs rightwards.
					if ( glyph.text.contentEquals("\n") && lineRange.length > 1 ) {
						lineRect.r -= glyphWidth;
					} else if ( isRunRtl ) {
						glyph.texRect.r = shiftXCopy;
						shiftXCopy -= glyphWidth;
						glyph.texRect.l = shiftXCopy;
					} else {
						glyph.texRect.l = shiftXCopy;
						shiftXCopy += glyphWidth;
						glyph.texRect.r = shiftXCopy;
					}

					// pathPadding compares the ink bounds with the slot: l is the left ink offset,
					// r is how far the ink passes the advance, and t and b are how far the ink
					// lies inside the font's top and bottom. Bounds top -14 with fm.top -20 gives
					// t = 6.
					Rect bounds = new Rect();
					mPaint.getTextBounds(mTextStr, charStartInTotal, charEndInTotal, bounds);
					glyph.pathPadding.l = bounds.left;
					glyph.pathPadding.r = bounds.right - glyphWidth;
					glyph.pathPadding.t = bounds.top - fm.top;
					glyph.pathPadding.b = bounds.bottom - fm.bottom;

					// Prepending RTL glyphs puts each run's glyphs in visual left-to-right order,
					// matching their decreasing x.
					if ( isRunRtl ) {
						rangeGlyphs.add( 0, glyph );
					} else {
						rangeGlyphs.add( glyph );
					}

					if ( handleWholeRun ) {
						break;
					}
				}
				lineGlyphs.addAll(rangeGlyphs);
				if ( !isRunRtl ) {
					shiftX += runWidth;
				}
			} // end for (QERange runRange : runRangesInLine)

			// fix line-range if has line-break signal
			if ( hasLineBreak && !lineText.equals("\n") ) {
				// A line that ends with a newline leaves its last glyph, where the newline run
				// ends up, out of the glyph count; a line holding only "\n" keeps it.
				lineInfo.range = new QERange(glyphList.size(),lineGlyphs.size() - 1);
			} else {
				lineInfo.range = new QERange(glyphList.size(),lineGlyphs.size());
			}
			glyphList.addAll(lineGlyphs);

			lineRect.r = shiftX;

        } // end for(int i=0;i<lineCount;i++){

        // mPathCache is recreated at the new glyph count so that outlines from an earlier layout
        // are not reused.
        mGlyphsInfo = new QEGlyphInfo[glyphList.size()];
        glyphList.toArray(mGlyphsInfo);
        mPathCache = new Object[mGlyphsInfo.length];
        return 0;
    }

    /**
     * Above 256 px the glyph is drawn at 256 px into a temporary bitmap and scaled up; otherwise
     * it is drawn directly at (sx, sy). The temporary bitmap covers the ink bounds plus half a
     * point size on each side, measured from the baseline origin and divided by the scale. At 512
     * px the scale is 2.
     */
    void drawEmojiStandSize(TextPaint pt,Canvas cv,float sx,float sy,String text,QEGlyphInfo info){
    		float pointSize = pt.getTextSize();
		int start = info.codeRange.begin;
        int end = info.codeRange.begin+info.codeRange.length;
        if ( pointSize > 256.0f ) {
	    	float scale = pointSize / 256.0f;
		    	pt.setTextSize(256.0f);
		    	// record text bound
		    	QERect padRect = new QERect();
		    	float oriX = info.texRect.l;
		    	float oriY = info.texRect.t + info.ascent;
		    	padRect.l = info.texRect.l + info.pathPadding.l - 0.5f *pointSize - oriX;
		    	padRect.r = info.texRect.r + info.pathPadding.r + 0.5f *pointSize - oriX;
		    	padRect.t = info.texRect.t + info.pathPadding.t - 0.5f *pointSize - oriY;
		    	padRect.b = info.texRect.b + info.pathPadding.b + 0.5f *pointSize - oriY;
		    	padRect.l /= scale;
		    	padRect.r /= scale;
		    	padRect.t /= scale;
		    	padRect.b /= scale;
		    	Bitmap tempBp = Bitmap.createBitmap((int)Math.ceil(padRect.width()),(int)Math.ceil(padRect.height()),Bitmap.Config.ARGB_8888);
		    	Canvas tempCanvas = new Canvas(tempBp);
		    	tempCanvas.drawText(text, start, end, -padRect.l, -padRect.t, pt );
		    	pt.setTextSize(pointSize);
		    	// The matrix maps the small bitmap back: it offsets by the padRect corner, scales
		    	// by the size ratio, then moves to the draw position.
		    	Matrix mt = new Matrix();
		    	mt.postTranslate(padRect.l, padRect.t );
		    	mt.postScale(scale, scale);
		    	mt.postTranslate(sx,sy );
		    	mCanvas.drawBitmap(tempBp,mt,pt);
		    	tempCanvas = null;
		    	if (!tempBp.isRecycled())
		    		tempBp.recycle();
		    	tempBp = null;
        } else {
        		mCanvas.drawText(text, start, end, sx, sy, pt);
        }
    }

    /**
     * Merges adjacent ranges whose combined width is below 90% of their separate widths; 10 + 10
     * measured together as 17 is below 18, so they merge. After a merge, the same index is tested
     * against its new neighbour, so chains fold into one range. The ranges and the list are
     * changed in place.
     */
    void mergeLigatureGlyph(TextPaint paint, String text, ArrayList<QERange> ranges) {
    	for(int i=0;i<ranges.size()-1;i++){
		while (true) {
			QERange curRng = ranges.get(i);
			float currentWidth = paint.measureText(text, curRng.begin, curRng.begin + curRng.length);
			QERange nextRng = ranges.get(i+1);
			float nextWidth = paint.measureText(text, nextRng.begin, nextRng.begin + nextRng.length);
			float mergedWidth  = paint.measureText(text, curRng.begin, curRng.begin + curRng.length + nextRng.length);

			final double ratio = 0.9;
			if ( mergedWidth < ((currentWidth + nextWidth) * ratio) ) {
				ranges.remove(i+1);
				curRng.length += nextRng.length;
				// Stops once the merged range has become the last one in the list.
				if (((ranges.size() - 1) - i) <= 0) {
					break;
				}
			} else {
				break;
			}
		}
	}

}

    /**
     * Records where the caller wants the glyph drawn (the x and baseline y handed to drawText) and
     * its repeat flag; a repeat above 0 makes drawGlyphs skip the glyph. An out-of-range index
     * returns -1.
     */
    public int setGlyphInfo(int index,float shiftX,float shiftY,int repeat){
		if ( index < 0 || index >= mGlyphsInfo.length )
			return -1;
		mGlyphsInfo[index].shiftX = shiftX;
		mGlyphsInfo[index].shiftY = shiftY;
		mGlyphsInfo[index].repeat = repeat;
		return 0;
	}

    /**
     * The blur radius scales with text size: smooth 0.1 at 40 px gives 2, and it never falls below
     * 0.0001. The light's x direction is negated, and the filter stays on mPaint until
     * clearFilter.
     */
    public void setEmbossFilter(float lx,float ly,float lz,float am,float sp,float smooth){
	    	final float pointSize = mPaint.getTextSize();
	    	smooth = Math.max(0.5f * pointSize * smooth, 0.0001f);
	    	try {
	    		sp = 10;
	    		EmbossMaskFilter emboss = new EmbossMaskFilter(new float[]{-lx,ly,lz},am,sp,smooth);
	    		mPaint.setMaskFilter(emboss);
	    	} catch (Exception e) {
	    		Log.e("JAVA QETextDrawer","setEmbossFilter() > exception: "+e.getMessage());
	    	}
    }

    public void clearFilter(){
	    	mPaint.setMaskFilter(null);
    }

    /**
     * hollow > 0 draws only the outline; otherwise fill and stroke are drawn. Stroke width is a
     * fraction of the text size, so 0.05 at 40 px gives 2 px. type selects glyph kinds as in
     * drawGlyphs, and the result is always 0.
     */
    public int drawFillStroke(int color,float srkSize,int hollow,int type) {
    		float pointSize = mPaint.getTextSize();
		if ( hollow > 0 ) {
			mPaint.setStyle(Paint.Style.STROKE);
		} else {
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		}
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.BUTT);
		mPaint.setStrokeWidth(srkSize * pointSize);
		mPaint.setColor( color );
		drawGlyphs(mPaint,type);
		return 0;
    }

	/**
	 * TGE_ALL is the bitwise OR of the text and emoji codes, so passing it to drawGlyphs draws
	 * both kinds.
	 */
	final int TGE_TEXT = 1;
	final int TGE_EMOJI = 2;
	final int TGE_ALL = 3;
	final int MAX_TEXTURE_WIDTH = 4096;
	// draw glyphs according with the shift-positions
	protected void drawGlyphs(TextPaint paint, int type){
		// Draws each glyph at its caller-set shift, with type used as a bitmask against
		// glyph.type. From API 23, text glyphs use drawTextRun with the run as context, so shaping
		// at glyph boundaries matches the measurement.
		paint.setTypeface(mCustomType);
		for(QEGlyphInfo glyph : mGlyphsInfo){
			if ( null != glyph && (type & glyph.type) != 0 && glyph.repeat <= 0 ) {
				if ( glyph.type == TGE_EMOJI ) {
					drawEmojiStandSize(paint, mCanvas, glyph.shiftX, glyph.shiftY, mTextStr, glyph);
				} else {
	    				int start = glyph.codeRange.begin;
			        int end = glyph.codeRange.begin+glyph.codeRange.length;
			        int contextStart = glyph.contextRange.begin;
			        int contextEnd = glyph.contextRange.begin + glyph.contextRange.length;
					if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {  // API level 23
						mCanvas.drawText(mTextStr, start, end, glyph.shiftX, glyph.shiftY, paint);
					} else {
						mCanvas.drawTextRun(mTextStr, start, end, contextStart, contextEnd, glyph.shiftX, glyph.shiftY, glyph.isRtl, paint);
					}
				}
			}
		}
	}
	// split str to word
	/**
	 * @return	always 0
	 */
	public int splitWord(String text){
		// Word ranges over the whole text; an empty result leaves the earlier mWordRanges in
		// place.
		ArrayList<QERange> rngList = getUnitRange(text,1,0);
		int listCnt = rngList.size();
		if ( 0 == listCnt )
			return 0;
		mWordRanges = new QERange[listCnt];
		rngList.toArray(mWordRanges);
		return 0;
	}

	/**
	 * A sampled point on a glyph outline, holding the position and tangent filled by
	 * PathMeasure.getPosTan.
	 */
	class PathPoint {
		public float[] pos;
		public float[] tan;

	    public PathPoint () {
	    	pos = new float[2];
	    	tan = new float[2];
	    }
	 }

	 /**
	  * Points count as collinear when the cross product of the two segment vectors is below 0.001
	  * in magnitude; (0,0), (1,1), (2,2) gives 0.
	  */
	 boolean onOneLine( PathPoint p1, PathPoint p2, PathPoint p3 ) {
	 	float x1 = p2.pos[0] - p1.pos[0];
	 	float x2 = p3.pos[0] - p2.pos[0];
	 	float y1 = p2.pos[1] - p1.pos[1];
	 	float y2 = p3.pos[1] - p2.pos[1];

	 	return Math.abs( x1 * y2 - x2 * y1 ) < 0.001f;
	 }

	/**
	 * Samples every contour of the glyph outline, placed at origin 0,0, every 2 units along its
	 * length. A sample collinear with the previous two overwrites the last stored point, so
	 * straight stretches shrink to their end points. Stores per-contour float arrays of [x, y,
	 * tanX, tanY] in mPathCache[gId], and returns -1 for a bad index or null glyph.
	 */
	public int fetchPathAt(int gId){
			if ( gId < 0 || gId >= mGlyphsInfo.length ) return -1;

		if ( mPathCache.length != mGlyphsInfo.length )
			mPathCache = new Object[mGlyphsInfo.length];

			QEGlyphInfo glyph = mGlyphsInfo[gId];
			if ( glyph == null) return -1;
		int start = glyph.codeRange.begin;
		int end = glyph.codeRange.begin+glyph.codeRange.length;
			 Path path = new Path(); 
			 mPaint.getTextPath(mTextStr, start, end, 0, 0, path);
			 PathMeasure pMeasure = new PathMeasure(path,false);

			// 1.get each path
			 LinkedList<LinkedList<PathPoint>> pointsList = new LinkedList<LinkedList<PathPoint>>();
			 PathPoint pp;
			 float lenstep = 2.0f;
			 // The do-while handles the first contour before nextContour moves on to the next one.
			 do {
			 	LinkedList<PathPoint> contour = new LinkedList<PathPoint>();
			 	 float len = pMeasure.getLength();
		         PathPoint lPoint = null, llPoint = null;
			 	 for ( float tlen = 0.0f; tlen < len; tlen = tlen+lenstep ){
			 	 		pp = new PathPoint();
			 	 		pMeasure.getPosTan(tlen, pp.pos, pp.tan);
		                 if ( null != lPoint && null != llPoint ) {
		                 		// 2.1 test if three points on one line
		                 		if ( onOneLine( llPoint, lPoint, pp ) ) {
		                 			contour.getLast().pos = pp.pos;
		                 			contour.getLast().tan = pp.tan;
		                 		} else {
		                 			contour.add(pp);
		                 		}
		                 } else {
		                 		// 2.2 add point
		                 		contour.add(pp);
		                 }
		                 llPoint = lPoint;
		                 lPoint = pp;
			 	 }
			 	 pointsList.add(contour);
			 } while (pMeasure.nextContour());	// try next contour

		Object[] listArray = pointsList.toArray();
		Object[] contourList = new Object[listArray.length];
		mPathCache[gId] = contourList;
		// 3.convert to float array
		float[] fPoints;
		for(int i=0;i<listArray.length;i++){
				LinkedList<PathPoint> pList = (LinkedList<PathPoint>) listArray[i];
			int pointNum = pList.size();
			// [px,py,dx,dy]
			fPoints = new float[ pointNum * 4 ];
				int j=0;
				for (PathPoint p : pList) {
                  fPoints[4*j+0] = p.pos[0];
                  fPoints[4*j+1] = p.pos[1];
                  fPoints[4*j+2] = p.tan[0];
                  fPoints[4*j+3] = p.tan[1];
                  ++j;
                 }
				contourList[i] = fPoints;
		}
		return 0;
	}

	/**
	 * Builds one closed polygon per cached contour, skips contours with fewer than three points,
	 * translates the result to (sx, sy) and fills it. Looping i up to size lets i % size return to
	 * point 0 and close the shape. mPaint stays in FILL style and white for later calls, and gId
	 * must be a valid glyph index.
	 */
	public int drawGlyphPathAt(int gId,float sx,float sy){
		if ( mPathCache.length != mGlyphsInfo.length )
			mPathCache = new Object[mGlyphsInfo.length];
		// The path is fetched lazily; doMeasure resets the cache for the new glyphs.
		if ( null == mPathCache[gId] )
			fetchPathAt(gId);
		Object[] listArray = (Object[]) mPathCache[gId];
		float[] fPoints;
		// - for every path
		Path sumPath = new Path();
		for(Object contour : listArray){
			fPoints = (float[]) contour;
			int size = fPoints.length / 4;
			if ( size < 3 )
				continue;
			Path path = new Path();
			path.moveTo(fPoints[0],fPoints[1]);
			for(int i=1;i<=size;i++){
				int id = 4 * (i % size);
				path.lineTo(fPoints[id+0],fPoints[id+1]);
			}
			sumPath.addPath(path);
		}
		Matrix mat = new Matrix();
		mat.postTranslate(sx,sy);
		sumPath.transform(mat);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor( Color.WHITE );
		mCanvas.drawPath(sumPath, mPaint);
		return 0;
	  }

	/**
	 * Draws the glyph's chars at (sx, sy) with plain drawText and no run context; glyphs with a
	 * font path use mCustomType, emoji use mDefaultType. gId must be a valid index.
	 */
	public int drawGlyphAt(int gId,float sx,float sy){
		QEGlyphInfo glyph = mGlyphsInfo[gId];
            if ( glyph.font.length() > 0 )
		    		mPaint.setTypeface(mCustomType);
		    	else
		    		mPaint.setTypeface(mDefaultType);
            int start = glyph.codeRange.begin;
            int end = glyph.codeRange.begin+glyph.codeRange.length;
            mCanvas.drawText(mTextStr, start, end, sx, sy, mPaint);
		return 0;
	}

	/**
	 * Logs info and then recycles the bitmap, so bp cannot be drawn after this call.
	 */
	public static void debugBitmap(Bitmap bp,String info){
		Log.d("JAVA QETextDrawer","debugBitmap() > info: "+info);
		if ( !bp.isRecycled() )
			bp.recycle();
	}
}
