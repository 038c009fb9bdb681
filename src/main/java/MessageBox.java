import javax.microedition.lcdui.Graphics;

public final class MessageBox {
	public static int progress = 0;
	private static Sprite[] elements;
	private static BitmapFont font;
	private static String[] lines;
	private static int[] durations;
	public static int mode;
	private static char[] titleChars;
	private static char[] footerChars;
	private static int titleWidth;
	public static boolean underlined;
	private static int originX;
	public static int originY;
	private static int contentWidth;
	private static int contentHeight;
	private static int layoutFlags;
	public static boolean active;
	private static int[] layoutResult = new int[2];
	private static int selectedIndex;
	private static int visibleSelection;
	private static char[][] wrappedLines;
	private static int visibleLineCount;
	private static int maxScroll;
	private static int scrollTop;
	private static int pageIndex;
	public static boolean visible = true;
	public static Sprite frame;
	public static Sprite closeIcon;
	public static Sprite leadingIcon;
	public static Sprite downArrow;
	public static Sprite upArrow;
	public static int borderWidth;
	public static int bottomMargin;
	public static boolean showBackground = false;
	public static boolean frameEnabled = false;
	private static int blinkCounter = 0;
	private static String upperLabel;
	public static void updateBorder() {
		borderWidth = frame.height;
	}

	public static void clear() {
		resetWithMode(2000000000);
	}

	private static void resetWithMode (int mode) {
		MessageBox.mode = mode;
		originX = borderWidth;
		originY = borderWidth;
		contentWidth = Game.screenWidth - (borderWidth << 1);
		contentHeight = (Game.screenHeight - (borderWidth << 1)) - bottomMargin;
		layoutFlags = borderWidth;
		active = true;
		elements = null;
		lines = null;
		wrappedLines = null;
		pageIndex = 0;
		layoutTexts(null , null);
	}


	public static void showLines (String[] lines , BitmapFont font , String title , String footer) {
		resetWithMode(0);
		MessageBox.lines = lines;
		selectedIndex = 0;
		visibleSelection = 0;
		MessageBox.font = font;
		layoutTexts(title , footer);
		prepareContent();
	}


	private static void layoutTexts (String title , String footer) {
		titleChars = null;
		footerChars = null;
		underlined = false;
		if (title != null) {
			titleChars = title.toCharArray();
			titleWidth = font.measureText(titleChars);
		}
		if (footer != null)
			footerChars = footer.toCharArray();
	}


	public static void showPaddedMessage (String head , String body , BitmapFont font , String title , String footer) {
		resetWithMode(1);
		MessageBox.font = font;
		layoutTexts(title , footer);
		int height = font.wrapText(head , contentWidth - 4)[1].length + font.wrapText(body , contentWidth - 4)[1].length;
		int padding = (getAvailableHeight() - height * getLineHeight()) / getLineHeight();
		padding = Math.max(2 , padding);
		StringBuffer buf = new StringBuffer(head);
		for (int i = 0; i < padding; i++)
			buf.append('\n');
		buf.append(body);
		lines = new String[] {
			buf.toString()
		};
		prepareContent();
		originY += contentHeight - getAvailableHeight();
		contentHeight = getAvailableHeight();
	}


	public static void showMessage (String text , BitmapFont font , String title , String footer) {
		resetWithMode(1);
		lines = new String[] {
			text
		};
		MessageBox.font = font;
		layoutTexts(title , footer);
		prepareContent();
		originY += contentHeight - getAvailableHeight();
		contentHeight = getAvailableHeight();
	}


	public static void showProgress (String title , String frameSelector , BitmapFont font) {
		resetWithMode(2);
		MessageBox.font = font;
		durations = new int[] {
			0 , 1
		};
		layoutTexts(title , null);
		prepareContent();
	}


	public static void showWidget (Sprite widget , int duration) {
		resetWithMode(3);
		elements = new Sprite[] {
			widget
		};
		if (duration < 0)
			duration = Integer.MAX_VALUE;
		durations = new int[] {
			duration
		};
		Game.clearActions();
		Game.focusIndex = 0;
		prepareContent();
	}


	private static void prepareContent() {
		String text;
		switch (mode) {
			case 0:
				StringBuffer buf = new StringBuffer(500);
				for (int i = 0; i < lines.length; i++)
					buf.append('\u000b').append(lines[i]).append('\n');
				text = buf.toString();
			break;
			case 1:
				text = lines[0];
			break;
			case 3:
				relayout(elements[0].width , elements[0].height);
			default:
				text = null;
			break;
			case 2:
				text = null;
				relayout(contentWidth , contentHeight);
			break;
		}
		if (text != null) {
			wrapText(text);
		}
	}


	private static void wrapText (String text) {
		if (text != null) {
			wrappedLines = font.wrapText(text , contentWidth - 4);
			int lineCount = wrappedLines[1].length;
			visibleLineCount = Math.min(lineCount , getAvailableHeight() / getLineHeight());
			maxScroll = lineCount - visibleLineCount + 1;
			scrollTop = 0;
			int realWidth = 0;
			if ((layoutFlags & 0x40) != 0) {
				for (int i = 0; i < wrappedLines[3].length; i++)
					realWidth = Math.max(wrappedLines[3][i] , realWidth);
			} else
				realWidth = contentWidth;
			relayout(realWidth + 4 , visibleLineCount * getLineHeight() + 4);
		}
	}


	public static int getSelectedIndex() {
		return selectedIndex;
	}


	public static String getSelectedText() {
		if (mode == 0)
			return lines[selectedIndex];
		else
			return null;
	}


	public static void setSelectedIndex (int index) {
		if (mode == 0) {
			selectedIndex = (index + lines.length) % lines.length;
			if (selectedIndex >= visibleLineCount) {
				scrollTop = selectedIndex - visibleLineCount + 1;
			} else if (selectedIndex == 0) {
				scrollTop = 0;
			}
			visibleSelection = selectedIndex - scrollTop;
		}
	}


	private static void moveSelectionBy (int delta) {
		setSelectedIndex(selectedIndex + delta);
	}


	public static boolean handleEvent (int eventId , int param , Object data) {
		if (!active)
			return false;
		boolean handled = false;
		switch (eventId) {
			case -2000000013:
				prepareContent();
				handled = true;
			break;
			case -2000000009:
				int elapsed = param;
				int swipe = Game.pendingActions;
				boolean up = Game.isKeyDown(256);
				boolean down = Game.isKeyDown(128);
				switch (mode) {
					case 3:
						if (!Repeater.isActive(0)) {
							Repeater.start(0 , durations[0]);
						} else if (Repeater.isRepeat(0 , elapsed) || swipe != 0) {
							mode = -2000000000;
						}
					break;
					case 0:
						if (up) {
							moveSelectionBy(-1);
						} else if (down) {
							moveSelectionBy(1);
						}
						if ((Game.screenMode == 1) && (Game.state == 0) && ++blinkCounter > 30) {
							blinkCounter = 0;
						}
					break;
					case 1:
					case 4:
						if (up) {
							scrollTop = Math.max(0 , scrollTop - 1);
						} else if (down) {
							scrollTop = Math.min(scrollTop + 1 , maxScroll - 1);
						}
					break;
				}
			break;
			case -2000000010:
				Graphics graphics = (Graphics)data;
				if (!visible) {
					RandomUtils.sleep(85);
				} else {
					int startX = originX;
					int startY = originY;
					int width = contentWidth;
					int height = contentHeight;
					int titleY = startY;
					int areaY = titleY;
					int padding = getLineHeight() + 2;
					int areaWidth = width;
					if (footerChars != null) {
						areaY -= padding;
						areaWidth = Math.max(areaWidth , font.measureText(footerChars));
					}
					int areaH = areaY;
					if (titleChars != null) {
						titleY = areaY - padding;
						areaWidth = Math.max(areaWidth , font.measureText(titleChars));
					}
					int offsetX = startX - (areaWidth - width) / 2;
					int offsetY = titleY;
					int areaW = areaWidth;
					int areaH2 = height + (startY - titleY);
					if (showBackground) {
						graphics.setColor(0xffe6ce);
						graphics.fillRect(offsetX , offsetY , areaW , areaH2);
					}
					int footerY = areaH;
					int titleYPos = titleY;
					if (titleChars != null) {
						font.drawText(graphics , titleChars , Game.screenWidth / 2 , titleYPos , Graphics.TOP | Graphics.HCENTER);
						if (underlined) {
							graphics.setColor(0x963232);
							graphics.fillRect((Game.screenWidth - titleWidth) >> 1 , titleYPos + font.height , titleWidth , 2);
						}
					}
					if (footerChars != null) {
						font.drawText(graphics , footerChars , Game.screenWidth / 2 , footerY , Graphics.TOP | Graphics.HCENTER);
					}
					if ((MenuScreen.state == 2) && (Game.state == 5)) {
						for (int i = 0; i < MainMenu.helpLines[1].length; i++) {
							startY += font.height;
						}
					}
					switch (mode) {
						case 0:
							int selX = startX + 2;
							int selY = startY + visibleSelection * getLineHeight();
							int selWidth = contentWidth - 4;
							int lineHeight = getLineHeight();
							if (leadingIcon != null) {
								int lineY = selY - ((leadingIcon.height - font.height) >> 1);
								int iconY = lineY + (lineHeight >> 1) - (leadingIcon.height >> 1);
								Images.drawFrame(graphics , leadingIcon , selX , iconY , 2);
								leadingIcon.draw(graphics , selX + selWidth , iconY , Graphics.TOP | Graphics.RIGHT);
								graphics.setColor(0x0076a3);
								graphics.drawLine(selX + leadingIcon.width , lineY , selX + selWidth - leadingIcon.width , lineY);
								lineY += lineHeight;
								graphics.drawLine(selX + leadingIcon.width , lineY , selX + selWidth - leadingIcon.width , lineY);
							} else {
								selY += 2;
								graphics.setColor(0xf2b700);
								graphics.fillRect(selX - 2 , selY , selWidth , lineHeight);
							}
							// after the selection marker the list text is drawn like a message
						case 1:
						case 4:
							if (wrappedLines != null) {
								int rowY = startY + 2;
								for (int row = scrollTop; row < scrollTop + visibleLineCount; row++) {
									int drawX = startX + 2;
									int anchor = Graphics.LEFT | Graphics.TOP;
									int shift = 0;
									switch (wrappedLines[0][wrappedLines[1][row]]) {
										case '\u000b':
											drawX = startX + (width / 2) - 2 * (width % 2);
											anchor = Graphics.TOP | Graphics.HCENTER;
											shift = 1;
										break;
										case '\f':
											drawX = (drawX + contentWidth) - 4;
											anchor = Graphics.TOP | Graphics.RIGHT;
											shift = 1;
										break;
									}
									boolean hideText = false;
									if ((MainMenu.labelExtra != null) && (Game.screenMode == 1) && (Game.state == 0) && (row == MainMenu.selectedIndex) && (blinkCounter < 7)) {
										hideText = true;
									}
									if (!hideText) {
										font.drawTextClipped(graphics , wrappedLines[0] , wrappedLines[1][row] + shift , wrappedLines[2][row] - shift , drawX , rowY , startX , startY , width , height , anchor);
									}
									rowY += getLineHeight();
								}
								ScreenPainter.resetClip(graphics);
								if ((scrollTop > 0) || (mode == 0 && visibleLineCount < wrappedLines[1].length)) {
									upArrow.draw(graphics , Game.screenWidth >> 1 , (Game.screenHeight - borderWidth) - 1 , Graphics.BOTTOM | Graphics.RIGHT);
								}
								if (scrollTop + visibleLineCount < wrappedLines[1].length || (mode == 0 && visibleLineCount < wrappedLines[1].length)) {
									downArrow.draw(graphics , Game.screenWidth >> 1 , (Game.screenHeight - borderWidth) - 1 , Graphics.BOTTOM | Graphics.LEFT);
								}
							}
						break;
						case 3:
							elements[0].draw(graphics , startX , startY , Graphics.TOP | Graphics.LEFT);
							ScreenPainter.resetClip(graphics);
							if (Game.showHint) {
								if (upperLabel == null) {
									upperLabel = ResourceCache.getString(570360373);
									upperLabel = upperLabel.toUpperCase();
								}
								if (CodeTable.codes[CodeTable.index] == 33555192) {
									// black outline first, then the label in white on top
									graphics.setColor(0x000000);
									graphics.drawString(upperLabel , Game.screenWidth / 2 , (Game.screenHeight * 2) / 3 - 1 , Graphics.TOP | Graphics.HCENTER);
									graphics.drawString(upperLabel , Game.screenWidth / 2 - 1 , (Game.screenHeight * 2) / 3 , Graphics.TOP | Graphics.HCENTER);
									graphics.drawString(upperLabel , Game.screenWidth / 2 + 1 , (Game.screenHeight * 2) / 3 , Graphics.TOP | Graphics.HCENTER);
									graphics.drawString(upperLabel , Game.screenWidth / 2 , (Game.screenHeight * 2) / 3 + 1 , Graphics.TOP | Graphics.HCENTER);
									graphics.setColor(0xffffff);
									graphics.drawString(upperLabel , Game.screenWidth / 2 , (Game.screenHeight * 2) / 3 , Graphics.TOP | Graphics.HCENTER);
								}
							}
						break;
						case 2:
							graphics.setColor(0xf2b700);
							graphics.drawRect(startX , startY , width - 1 , height - 1);
							graphics.fillRect(startX + 2 , startY + 2 , ((width - 4) * progress) / 100 , height - 4);
							visible = true;
						break;
					}
				}
			break;
			case -2000000008:
			case -2000000007:
				resetWithMode(2000000000);
			break;
			case -2000000003:
				if (mode == 2) {
					durations = (int[])data;
					handled = true;
				}
			break;
		}
		return handled;
	}


	public static void paint (Graphics graphics , boolean drawOverlay) {
		if (frameEnabled) {
			LabelTable.drawRow(graphics , frame , Game.screenWidth , 0 , 0 , false , 0);
			LabelTable.drawRow(graphics , frame , Game.screenWidth , 0 , Game.screenHeight - borderWidth , false , 1);
			LabelTable.drawRow(graphics , frame , Game.screenHeight , 0 , borderWidth , true , 6);
			LabelTable.drawRow(graphics , frame , Game.screenHeight , Game.screenWidth - borderWidth , borderWidth , true , 5);
			if (drawOverlay) {
				graphics.setColor(0xffe6ce);
				graphics.fillRect(borderWidth , borderWidth , Game.screenWidth - (borderWidth << 1) , Game.screenHeight - (borderWidth << 1));
			}
			closeIcon.transform = 0;
			closeIcon.draw(graphics , 0 , 0);
			closeIcon.transform = 2;
			closeIcon.draw(graphics , Game.screenWidth , 0 , Graphics.TOP | Graphics.RIGHT);
			closeIcon.transform = 3;
			closeIcon.draw(graphics , Game.screenWidth , Game.screenHeight , Graphics.BOTTOM | Graphics.RIGHT);
			closeIcon.transform = 1;
			closeIcon.draw(graphics , 0 , Game.screenHeight , Graphics.BOTTOM | Graphics.LEFT);
		} else {
			ScreenPainter.resetClip(graphics);
			ScreenPainter.fillBlack(graphics , 0);
		}
	}


	private static int getAvailableHeight() {
		int height = contentHeight - 4;
		if (titleChars != null) {
			height -= font.height + 2;
		}
		if (footerChars != null) {
			height -= font.height + 2;
		}
		return height;
	}


	private static int getLineHeight() {
		if ((leadingIcon != null) && mode == 0)
			return Math.max(leadingIcon.height , font.height);
		else
			return font.height;
	}


	public static void layout (int minX , int minY , int width , int height , int flags) {
		originX = Math.max(originX , minX);
		originY = Math.max(originY , minY);
		contentWidth = width;
		contentHeight = height;
		layoutFlags = flags;
		computeAxis(originX , contentWidth , Game.screenWidth - (borderWidth << 1) , 
			(layoutFlags & 0x10) != 0 , 
			(layoutFlags & 0x02) != 0 , 
			(layoutFlags & 0x100) != 0 , 
			(layoutFlags & 0x40) != 0);
		originX = layoutResult[0];
		contentWidth = layoutResult[1];
		computeAxis(originY , contentHeight , (Game.screenHeight - (borderWidth << 1)) - bottomMargin , 
			(layoutFlags & 0x20) != 0 , 
			(layoutFlags & 0x08) != 0 , 
			(layoutFlags & 0x200) != 0 , 
			(layoutFlags & 0x80) != 0);
		originY = layoutResult[0];
		contentHeight = layoutResult[1];
		handleEvent(-2000000013 , 0 , null);
	}


	private static void relayout (int width , int height) {
		computeOffset(originX , contentWidth , width , 
			(layoutFlags & 0x10) != 0 , 
			(layoutFlags & 0x02) != 0 , 
			(layoutFlags & 0x40) != 0);
		originX = layoutResult[0];
		contentWidth = layoutResult[1];
		computeOffset(originY , contentHeight , height , 
			(layoutFlags & 0x20) != 0 , 
			(layoutFlags & 0x08) != 0 , 
			(layoutFlags & 0x80) != 0);
		originY = layoutResult[0];
		contentHeight = layoutResult[1];
		layoutFlags = 0;
	}


	private static void computeAxis (int start , int size , int parentSize , boolean center , boolean end , boolean stretchToParent , boolean stretchToPrev) {
		if (stretchToParent || stretchToPrev) {
			if (center) {
				size = parentSize;
			} else if (end) {
				size = start;
			} else {
				size = parentSize - start;
			}
		}
		if (center) {
			start -= size / 2;
		} else if (end) {
			start -= size;
		}
		layoutResult[0] = start;
		layoutResult[1] = size;
	}


	private static void computeOffset (int start , int oldSize , int newSize , boolean center , boolean end , boolean stretchToPrev) {
		int size = oldSize;
		if (stretchToPrev) {
			if (center) {
				start += (oldSize - newSize) / 2;
			} else if (end) {
				start += oldSize - newSize;
			}
			size = newSize;
		}
		layoutResult[0] = start;
		layoutResult[1] = size;
	}
}
