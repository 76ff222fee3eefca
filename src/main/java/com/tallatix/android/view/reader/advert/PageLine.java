/*
 * Holds one laid-out line of page blocks and places and draws them. layoutBlocks picks a gap and
 * start offset from lineType, contentWidth, indent and maxWidth, then writes each block's x, top
 * and height into its margin slots. updatePosition rewrites only the top after the line moves
 * vertically. draw paints each block and joins runs of showable TextBlock or ChapterSource blocks
 * into one underline, drawing AdvertBlocks relative to where the current run ends. charAt,
 * toString, isPunctuationOnly and endsWithSymbol read the line's characters from those block
 * types.
 */
package com.tallatix.android.view.reader.advert;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.tallatix.android.common.util.AppUtils;

import java.util.ArrayList;

public class PageLine {
	/**
	 * layoutBlocks chooses among these by lineType; layoutMode is only stored and returned here.
	 */
	public static final int MODE_SPREAD = 0;
	public static final int MODE_COMPACT = 1;
	public static final int MODE_END = 2;
	public static final int MODE_CENTER = 3;
	
	/**
	 * While true, layoutBlocks returns at once and the blocks keep their previous positions.
	 */
	private boolean frozen = false;
	private boolean lastLine = false;
	private boolean blank = false;
	private boolean paragraphSpacing = false;
	private boolean heading = false;
	private int charCount = 0;
	/**
	 * Only MODE_SPREAD reads this: it stops the stretched gap from exceeding the spacing given to
	 * setCharSpacing.
	 */
	private boolean clampGap = false;
	private float indent = 0;
	private float startX = 0;
	private float maxWidth = 0;
	/**
	 * Used by layoutBlocks as the blocks' combined width without gaps.
	 */
	private float contentWidth = 0;
	private float height = 0;
	/**
	 * offset is the computed start x, and baseOffset keeps the value given to setLeft so each
	 * layout recomputes from it.
	 */
	private float offset = 0;
	private float baseOffset = 0;
	private float baseY = 0;
	/**
	 * gap is the spacing chosen by the last layout, and baseGap keeps the value given to
	 * setCharSpacing.
	 */
	private float gap = 0; 
	private float baseGap = 0; 
	private int lineType = 0;
	private int layoutMode = 0;
    private ArrayList<PageBlock> blocks= new ArrayList<PageBlock>();
   
    public void setLineType(int type) {
    	this.lineType = type;
    }
    public int getLineType() {
    	return lineType;
    }
    public void setFrozen(boolean frozen) {
    	this.frozen = frozen;
    }
    public boolean isFrozen() {
    	return this.frozen;
    }
    public void setEnd(boolean lastLine) {
    	this.lastLine = lastLine;
    }
    public boolean isEnd() {
    	return this.lastLine;
    }
    public void setBlank(boolean blank) {
    	this.blank = blank;
    }
    public boolean isBlank() {
    	return this.blank;
    }
    public void setParagraphSpacing(boolean paragraphSpacing) {
    	this.paragraphSpacing = paragraphSpacing;
    }
    public boolean hasParagraphSpacing() {
    	return this.paragraphSpacing;
    }
    public void setHeading(boolean heading) {
    	this.heading = heading;
    }
    public boolean isHeading() {
    	return this.heading;
    }
    public void setCharCount(int charCount) {
    	this.charCount = charCount;
    }
    public int getCharCount() {
    	return this.charCount;
    }
    public void setClampGap(boolean clampGap) {
    	this.clampGap = clampGap;
    }
    public boolean isClampGap() {
    	return this.clampGap;
    }
    public void setLayoutMode(int layoutMode) {
    	this.layoutMode = layoutMode;
    }
   	public int getLayoutMode() {
   		return this.layoutMode;
   	}
   	/**
   	 * Sets both, so the spacing becomes the new base that every layout starts from.
   	 */
   	public void setCharSpacing(float gap) {
   		this.gap = gap;
   		this.baseGap = gap;
   	}
	public float getGap() {
		return this.gap;
	}
    public void setStartX(float startX) {
    	this.startX = startX;
    }
    public float getStartX() {
    	return startX;
    }
    public void setMaxWidth(float maxWidth) {
    	this.maxWidth = maxWidth;
    }
    public float getMaxWidth() {
    	return this.maxWidth;
    }
    public void setContentWidth(float contentWidth) {
    	this.contentWidth = contentWidth;
    }
    public float getContentWidth() {
    	return contentWidth;
    }
    public float getHeight() {
		return height;
	}
	public void setHeight(float height) {
		this.height = height;
	}
	public void setLeft(float offset) {
    	this.baseOffset = offset;
    	this.offset = offset;        
    }
    public float getOffset() {
    	return offset;
    }
	public void setTop(float baseY) {
		this.baseY = baseY;
	}
	public float getTop() {
		return baseY;
	}
	public void setIndent(float indent) {
    	this.indent = indent;
    }
    public float getIndent() {
    	return this.indent;
    }
    public void addBlock(PageBlock block) {
    	blocks.add(block);
    }
    public void removeBlock(int idx) {
    	// An index at or past the end is ignored.
    	if (blocks != null && idx < blocks.size()) {
    		blocks.remove(idx);
    	}
    }
    public ArrayList<PageBlock> getBlocks() {
    	return blocks;
    }
    public PageBlock getBlock(int idx) {
    	return (null == blocks) ? null : blocks.get(idx);
    }
    public int getBlockCount() {
    	return blocks.size();
    }
	
	public void layoutBlocks() {
		if (frozen) {
			return;
		}
    	// indent counts as occupied width in every mode.
    	float w = contentWidth + indent;
    	int blockCount = getBlockCount();
    	gap = baseGap;
    	offset = baseOffset;
    	switch (lineType) {
    	case MODE_COMPACT:
    		// Gaps only shrink here, never grow. For example, maxWidth 300, w 240, 4 blocks and
    		// base gap 30 give 240 + 90 = 330 > 300, so gap becomes (300 − 240) / 3 = 20.
    		if (w >= maxWidth) {
				gap = 0;
			}
			else {
				if ((blockCount-1)> 0 && w+(blockCount-1)*gap> maxWidth) {
					gap = (maxWidth - w) / (float)(blockCount-1);
				}
			}
			// offset restarts from the value given to setLeft on each call.
			offset += indent;
			break;
		case MODE_SPREAD:
			// Gaps stretch to fill the line: w 240, 4 blocks and maxWidth 300 give 20. With
			// clampGap and a base gap of 10 the result is held at 10. With one block the gap stays
			// at its base.
			if (w >= maxWidth) {
				gap = 0;
			}
			else {
				if ((blockCount-1)> 0) {
					gap = (maxWidth - w) / (float)(blockCount-1);
				}
				if (clampGap && gap > baseGap) {
					gap = baseGap;
				}
			}
			offset += indent;
			break;
		case MODE_CENTER:
			if ((blockCount-1)> 0 && w+(blockCount-1)*gap> maxWidth) {
				gap = (maxWidth - w) / (float)(blockCount-1);
			}
			// Moves by half the leftover. indent is left out of this width, e.g. (300 - (200 + 2
			// × 10)) / 2 = 40.
			offset += ((maxWidth - (contentWidth+(blockCount-1)*gap)) / 2f);
			break;
		case MODE_END:
			if ((blockCount-1)> 0 && w+(blockCount-1)*gap> maxWidth) {
				gap = (maxWidth - w) / (float)(blockCount-1);
			}
			// Right-aligns the line, leaving indent out. For example, setLeft 0, maxWidth 300,
			// contentWidth 200 and two gaps of 10 start the first block at x = 80.
			offset = offset + maxWidth - (contentWidth+(blockCount-1)*gap);
			break;
		}
		
		// Each block gets x in marginTop, baseY in marginBottom and height in marginRight. Its
		// marginLeft is read as its width.
		float _offset = offset;
		for (int i=0; i<blockCount; i++) {
			PageBlock block = blocks.get(i);
			block.setMarginRight(height);
			block.setMarginBottom(baseY);
			block.setMarginTop(_offset);
			// Advances by the block's width slot plus the gap chosen above.
			_offset += (block.getMarginLeft()+gap);
		}
	}
	
	/**
	 * Keeps the x values from the last layoutBlocks and only moves the blocks to the new baseY.
	 */
	public void updatePosition() {
		int blockCount = getBlockCount();
		for (int i=0; i<blockCount; i++) {
			PageBlock block = blocks.get(i);
			block.setMarginBottom(baseY);
		}
	}
	
	public void draw(Canvas canvas, Paint paint) {
		float lineStartX = -1, lineStartY = -1, lineEndX = -1, lineEndY = -1;
		// Underlines sit 4 dp below each block's bottom (top slot plus height slot).
		float delta = AppUtils.dpToPx(4.0F);
		paint.setStrokeWidth(AppUtils.dpToPx(1.5f));
		int blockCount = getBlockCount();
        for (int i = 0; i<blockCount; i++) {
        	PageBlock block = blocks.get(i);
        	// Every block is drawn here first; AdvertBlocks also get drawAt below.
        	block.draw(canvas, paint);
        	if (block instanceof TextBlock) {
        		TextBlock tb = (TextBlock)block;
        		if (tb.isShowable()) {
        			// -1 means no underline run is open; a showable block opens one or stretches
        			// it to its own right edge.
        			if (-1 == lineStartX) {
        				lineStartX = tb.getMarginTop();
        				lineStartY = tb.getMarginBottom() + tb.getMarginRight()+delta;
        				lineEndX = tb.getMarginTop() + tb.getMarginLeft();
        				lineEndY = tb.getMarginBottom() + tb.getMarginRight()+delta;
        			}
        			else {
        				lineEndX = tb.getMarginTop() + tb.getMarginLeft();
        				lineEndY = tb.getMarginBottom() + tb.getMarginRight()+delta;
        			}
        		}
        		else if (-1 != lineStartX) {
        			canvas.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, paint);
        			lineStartX = lineStartY = lineEndX = lineEndY = -1;
        		}
        	}
        	else if (block instanceof ChapterSource) {
        		ChapterSource cs = (ChapterSource)block;
        		if (cs.isShowable()) {
        			if (-1 == lineStartX) {
        				lineStartX = cs.getMarginTop();
        				lineStartY = cs.getMarginBottom() + cs.getMarginRight()+delta;
        				lineEndX = cs.getMarginTop() + cs.getMarginLeft();
        				lineEndY = cs.getMarginBottom() + cs.getMarginRight()+delta;
        			}
        			else {
        				lineEndX = cs.getMarginTop() + cs.getMarginLeft();
        				lineEndY = cs.getMarginBottom() + cs.getMarginRight()+delta;
        			}
        		}
        		else if (-1 != lineStartX) {
        			canvas.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, paint);
        			lineStartX = lineStartY = lineEndX = lineEndY = -1;
        		}
        	}
        	else if (block instanceof AdvertBlock) {
        		// Offsets are the open run's end point, or -1 each when no run is open; the run is
        		// not closed by an AdvertBlock.
        		block.drawAt(canvas, paint, lineEndX, lineEndY);
        	}
        	else if (-1 != lineStartX) {
    			canvas.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, paint);
    			lineStartX = lineStartY = lineEndX = lineEndY = -1;
        	}
        }
        // Draws a run that is still open at the end of the line.
        if (-1 != lineStartX) {
			canvas.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, paint);
        }
	}
	
    /**
     * True when no character is a Latin letter or CJK ideograph, including for an empty line;
     * blocks that are neither text type read as a space.
     */
    public boolean isPunctuationOnly() {
        boolean punctuationOnly=true;
        for (int i=0;i<blocks.size();i++){
            char c=charAt(i);
            if (isLatinLetter(c)||isCjk(c)){
                punctuationOnly=false;
                break;
            }
        }
        return punctuationOnly;
    }
    public boolean endsWithSymbol(){
        if (!blocks.isEmpty()){
            // An empty line gives false; a trailing non-text block reads as a space and so counts
            // as a symbol.
            char c=charAt(blocks.size()-1);
            return !isLatinLetter(c)&&!isCjk(c);
        }
        return false;
    }
    public char charAt(int sn){
    	char c = ' ';
    	if (blocks.get(sn) instanceof com.tallatix.android.view.reader.advert.TextBlock) {
    		c = ((TextBlock)(blocks.get(sn))).getText();
    	}
    	else if (blocks.get(sn) instanceof ChapterSource) {
    		// A ChapterSource contributes only its first character here, though toString uses its
    		// whole text.
    		c = ((ChapterSource)(blocks.get(sn))).getText().charAt(0);
    	}
        return c;
    }
    @Override
    public String toString() {
    	String sentence = "";
    	// Stops at the first null block; other block types add nothing.
    	for (int i=0; i<getBlockCount(); i++) {
    		if (null == blocks.get(i)) {
    			break;
    		}
    		if (blocks.get(i) instanceof com.tallatix.android.view.reader.advert.TextBlock) {
    			char c = ((TextBlock)(blocks.get(i))).getText();
    			sentence += c;
    		}
    		else if (blocks.get(i) instanceof ChapterSource){
    			String s = ((ChapterSource)(blocks.get(i))).getText();
    			sentence += s;
    		}
    	}
    	return sentence;
    }
    public void hideBlocks() {
    	for (int i=0; i<getBlockCount(); i++) {
    		blocks.get(i).onHide();
    	}
    }
    
    public boolean isLatinLetter(char c){
        return (c>='A'&&c<='Z')||(c>='a'&&c<='z');
    }
    public boolean isCjk(char c){
        // The CJK Unified Ideographs range, ending at U+9FBB.
        return c >= 0x4e00 && c <= 0x9fbb;
    }
}
