/*
 * Custom view that lays out the items of a ChatMix in rows, paints them, and forwards touches to
 * the item under the finger. setMixText attaches every item to this view. onMeasure drops the
 * cached rows and rebuilds them for the measured width, and onDraw reuses that cache. Painting
 * renders each item into its own bitmap, copies each section's slice into place, and records the
 * screen rectangles that onTouchEvent hit-tests.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.minonix.iportal.db.msg.content.ChatMix;
import com.minonix.iportal.db.msg.content.mix.Item.Section;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ItemDialogMixLayout extends View {
	private ChatMix mixText;

	public ItemDialogMixLayout(Context context) {
		super(context);
	}

	public ItemDialogMixLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ItemDialogMixLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChatMix getMixText() {
		return mixText;
	}

	public void setMixText(ChatMix mixText) {
		this.mixText = mixText;
		if (mixText != null) {
			for (Item item : mixText.getItems()) {
				item.onAttachView(this);
			}
			invalidate();
			requestLayout();
		} else {
			invalidate();
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Clearing here makes lines rebuild for the new width; onDraw reuses whatever this pass
		// built.
		mesureLines = null;
		int speSize = MeasureSpec.getSize(widthMeasureSpec);
		List<Line> lines = lines(speSize);
		int height = 0;
		float lineSpacing = lineSpacing();
		for (Line line : lines) {
			// Example: two rows 20 and 40 high with spacing 1.5 give 30 + 60 = 90; the int cast
			// truncates each running total.
			height = (int) (height + line.getHeight() * lineSpacing);
		}
		setMeasuredDimension(speSize, height);
	}

	private float lineSpacing() {
		float lineSpacing;
		if (mixText != null && mixText.getDecoration() != null) {
			lineSpacing = mixText.getDecoration().getLineSpacing();
			// Spacings below 1 and a missing decoration both fall back to 1.5.
			if (lineSpacing < 1) {
				lineSpacing = 1.5f;
			}
		} else {
			lineSpacing = 1.5f;
		}
		return lineSpacing;
	}

	private List<Line> mesureLines;

	private List<Line> lines(int width) {
		List<Line> lines;
		if (mesureLines != null) {
			lines = mesureLines;
		} else {
			lines = new ArrayList<Line>();
			mesureLines = lines;
			Line line = new Line();
			lines.add(line);
			int index = 0;
			if (mixText != null)
				for (Item item : mixText.getItems()) {

					int itemWidth = item.getWidth();
					// A width of -1 means the item spans the full available width.
					if (itemWidth == -1) {
						itemWidth = width;
					}
					// Line items always sit alone: an open row that has sections is closed first,
					// and a fresh row follows the item.
					if (item.isLineItem()) {
						if (line.getSections().size() > 0) {
							line = new Line();
							lines.add(line);
						}
						Section section = new Section(0, itemWidth, item);
						line.addSections(section);
						line = new Line();
						lines.add(line);
						index = 0;
					} else {
						if (index + itemWidth > width) {
							if (item.canBreakLine()) {
								// breakLine gets the current x and the row width; every section
								// but the last closes its row, so the last one's length sets where
								// the next item starts.
								Section[] sections = item.breakLine(index,
										width);
								for (int i = 0; i < sections.length; i++) {
									Section section = sections[i];
									line.addSections(section);
									index += section.getLength();
									if (i < sections.length - 1) {
										line = new Line();
										lines.add(line);
										index = 0;
									}
								}
							} else {
								// An unsplittable item that does not fit starts a new row even
								// when it is wider than the row itself.
								line = new Line();
								lines.add(line);
								index = 0;
								Section section = new Section(0, itemWidth,
										item);
								line.addSections(section);
								index += section.getLength();

							}
						} else {
							Section section = new Section(0, itemWidth, item);
							line.addSections(section);
							index += section.getLength();
						}
						// Example with width 300: items of 120 and 180 end at index 300, so a new
						// row opens before the next item.
						if (index >= width) {
							line = new Line();
							lines.add(line);
							index = 0;
						}
					}
				}
			// Drops the trailing empty row that the steps above leave open.
			if (line.getSections().size() == 0) {
				lines.remove(line);
			}
		}
		return lines;
	}

	class Line {
		private static final int UN_DEFINED = -1;

		List<Section> sections = new ArrayList<Section>();
		int heigth = UN_DEFINED;

		public Line() {
			super();
		}

		public List<Section> getSections() {
			return sections;
		}

		public void addSections(Section section) {
			sections.add(section);
			heigth = UN_DEFINED;
		}

		private Rect uiRect;

		public Rect getUiRect() {
			return uiRect;
		}

		public void setUiRect(Rect uiRect) {
			this.uiRect = uiRect;
		}

		/**
		 * Caches the tallest item's height until a section is added; an empty row reports -1.
		 */
		public int getHeight() {
			if (heigth != UN_DEFINED) {
				return heigth;
			} else {
				if (sections != null && !sections.isEmpty()) {
					Section max = Collections.max(sections,
							new Comparator<Item.Section>() {

								@Override
								public int compare(Section arg0, Section arg1) {
									return arg0.getItem().getHeight() - arg1.getItem().getHeight();
								}
							});
					heigth = max.getItem().getHeight();
				}
				return heigth;
			}
		}

	}

	private Paint p = new Paint();

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Rebuilt on every draw so the hit rectangles match the last painted layout.
		eventRects.clear();
		p.setAntiAlias(true);
		List<Line> lines = lines(canvas.getWidth());
		int height = 0;
		float lineSpacing = lineSpacing();
		Item curItem = null;
		Bitmap curBitmap = null;
		for (Line line : lines) {
			int index = 0;
			int lineHeight = line.getHeight();
			height = (int) (height + lineHeight * lineSpacing);
			// Centres the item in its spaced band: height 20 and spacing 1.5 give a band of 30, so
			// the bottom edge sits 5 above the band's end.
			int baseHeight = (int) (height - (lineHeight * lineSpacing - lineHeight) / 2);
			for (Section section : line.getSections()) {
				if (section.getLength() == 0) {
					continue;
				}
				if (section.getItem().getWidth() == 0) {
					continue;
				}
				// consecutive sections of one item share a single rendered bitmap
				Bitmap bitmap;
				if (curItem == section.getItem()) {
					bitmap = curBitmap;
				} else {
					bitmap = drawItem(section.getItem(), canvas.getWidth());
					curItem = section.getItem();
					curBitmap = bitmap;
				}
				// The source rectangle picks the horizontal slice of the item bitmap this section
				// covers; the destination places it at the row's x offset with its bottom on the
				// baseline.
				Rect rect = createRect(section.getStart(), 0, section.getEnd(), section.getItem().getHeight());
				Rect uiRect = createRect(index, baseHeight - section.getItem().getHeight(), section.getLength() + index, baseHeight);
				canvas.drawBitmap(bitmap, rect, uiRect, p);
				index += section.getLength();
				listenRect(section, uiRect);
			}
		}
	}

	class EventItem {
		Section section;
		Rect uiRect;

		public EventItem(Section section, Rect uiRect) {
			super();
			this.section = section;
			this.uiRect = uiRect;
		}
	}

	private String msgId;
	
	public String getMsgId() {
		return msgId;
	}
	
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	private List<EventItem> eventRects = new ArrayList<ItemDialogMixLayout.EventItem>();

	private void listenRect(Section item, Rect uiRect) {
    	eventRects.add(new EventItem(item, uiRect));
    }

    private EventItem target;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
			 for (EventItem at : eventRects) {
				if (at.uiRect.contains((int) event.getX(), (int) event.getY())) {
					target = at;
					break;
				}
			}
		}
    	// The local copy still receives the UP or CANCEL that clears the field, so the item sees
    	// the end of its gesture.
    	EventItem target = this.target;
    	if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
    		this.target = null;
		}
    	return target == null ? super.onTouchEvent(event) : target.section.getItem().onTouchEvent(event);
    }

    private Rect createRect(int x0, int y0, int x1, int y1) {
        return new Rect(x0, y0, x1, y1);
    }

	private Bitmap drawItem(Item item, int maxWidth) {

		int width = item.getWidth();
		if (width == -1) {
			width = maxWidth;
		}
		// Each item is rendered at its full size; a width of -1 takes the view width.
		Bitmap bitmap = Bitmap.createBitmap(width, item.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		item.draw(canvas);
		return bitmap;
	}
	
	

}
