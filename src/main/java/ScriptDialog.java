/*
 * Shows a scripted dialogue box. parseScript splits a UTF-8 file into sections, each starting at a
 * '#' whose line gives the title, and wraps every body line to maxLineWidth into dialogPages.
 * initDialog sets that width before parsing. drawDialog draws a portrait and passes the section's
 * lines to TextRenderer. handleKey moves between sections and returns true when the dialogue
 * should close.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScriptDialog {
	/*
	 * 每段对话的标题（#后的内容）
	 */
	public static String[] dialogTitles = null;

	/*
	 * 每段对话拆分后的各行
	 */
	public static String[][] dialogPages = null;

	public static Font dialogFont = GameUtil.font;

	public static int maxLineWidth = 10000;

	public static int pageIndex = 0;

	public static boolean active = false;

	public static final void initDialog(String scriptFile) {
		// Wrapped lines get layout[1] minus 20 pixels; the 10000 default applies only before this
		// runs.
		maxLineWidth = layout[1] - 20;
		parseScript(scriptFile);
		active = true;
		pageIndex = 0;
		TextRenderer.clearText();
		GameUtil.log("------initDialog-------");
	}

	public static final void drawDialog(Graphics g) {
		if (active) {
			// Title "2" draws image 157 at the left edge; any other title draws the portrait for
			// heroTier 0-2 against x = 240, and both sit with their bottom on layout[0].
			if(dialogTitles[pageIndex].equals("2"))
				g.drawImage(GameResources.images[157], 0, layout[0]-GameResources.imageHeights[157], 0);
        	else {
        		int index = 0;
        		switch(TankCanvas.heroTier) {
        			case 0:  index = 158;  break;
        			case 1:  index = 159;  break;
        			case 2:  index = 160;  break;
        		}
        		g.drawImage(GameResources.images[index], 240-GameResources.imageWidths[index], layout[0]-GameResources.imageHeights[index], 0);
        	}
			TextRenderer.lines = dialogPages[pageIndex];
			
			// The row count is the box height less 6 divided by the line height; the width is half
			// of 240 plus layout[1], minus 5, so layout[1] 200 gives 215.
			TextRenderer.configure(0xffffff, 0x353535, (layout[2] - 6) / TextRenderer.lineHeight
					, ((240+layout[1]) >> 1) - 5 , true,false);
			TextRenderer.draw(g, 120, layout[0]+layout[2]/2, 1, 1);
		}
	}

	/**
	 * 消息处理器
	 */
	public static final boolean handleKey(int keycode) {
		if (!active)
			return false;
		switch (keycode) {
		case -22:
			break;
		case -21:
		case -5:
		case 53:
			TextRenderer.handleKey(56);
			// The section changes only once TextRenderer has nothing pending; on the last section
			// the index is held and true is returned.
			if (TextRenderer.pending == 0) {
				pageIndex++;
				if (pageIndex > dialogTitles.length - 1) {
					pageIndex--;
					return true;
				} else {
					TextRenderer.lines = dialogPages[pageIndex];
					TextRenderer.clearText();
				}
			}
			break;
		case 48:
			return true;
		default:
			TextRenderer.handleKey(keycode);
		}
		return false;
	}

	public static final void parseScript(String scriptFile) {
		String fileText = GameUtil.readText(scriptFile, "UTF-8");
		Vector v = new Vector();
		char curChar = 0;
		int index = 0;
		int start = 0;
		int fileLength = fileText.length();
		int curLineWidth = 0;

		try {
			// 计算对话段数
			int count = 0;
			for (int i = 0; i < fileLength; i++) {
				curChar = fileText.charAt(i);
				if (curChar == '#') {
					count++;
				}
			}
			dialogTitles = new String[count];
			dialogPages = new String[count][];

			// 读脚本
			for (int curPos = 0; curPos < fileLength; curPos++) {
				curChar = fileText.charAt(curPos);
				if (curChar == '#') {
					int titleStart = curPos;
					do {
						curPos++;
					} while (fileText.charAt(curPos) != '\n');
					// 标题不含行尾的换行符
					dialogTitles[index] = fileText.substring(titleStart + 1, curPos - 1);

					curPos += 2;
					start = curPos - 1;
					curChar = fileText.charAt(curPos);
					while (curChar != '#') {
						if (curChar == '\n' || curPos == fileLength - 1) {
							int lastPos = curPos - 1;
							if (curPos == fileLength - 1) {
								// At the final character the slice runs to the end of the text
								// instead of dropping a trailing character.
								lastPos = curPos + 1;
							}
							// 加载并测量一页
							String rowText = fileText.substring(start, lastPos);
							int len = rowText.length();
							while (!rowText.equals("")) {
								curLineWidth = dialogFont.substringWidth(
										rowText, 0, len);
								if (curLineWidth <= maxLineWidth) {
									v.addElement(rowText.substring(0, len));
									rowText = rowText.substring(len, rowText
											.length());
									len = rowText.length();
								} else {
									// The overflow is turned into a count of characters to cut,
									// using the width of one wide glyph: 260 px against 200 with
									// 12 px glyphs cuts 5. At least one character is cut on each
									// try.
									int charDecrease = (curLineWidth - maxLineWidth) / dialogFont.stringWidth("长");
									if (charDecrease > 0) {
										len -= charDecrease;
									} else {
										len--;
									}
								}

							}
							start = curPos + 1;
							if (curPos == fileLength - 1) {
								break;
							}
						}
						curPos++;
						if (curPos != fileLength - 1) {
							curChar = fileText.charAt(curPos);
						}
					}
					dialogPages[index] = new String[v.size()];
                    for (int k = 0; k < dialogPages[index].length; k++) {
                        dialogPages[index][k] = (String) v.elementAt(k);
                    }
                    v.removeAllElements();
					index++;
					// Steps back so that the outer loop's increment lands on the next '#'.
					curPos--;
				}
			}
		} catch (Exception e) {
			System.out.println("dialogScript error.........." + e);
		}
	}

	private static int[] layout = GameUtil.loadConfig("/config.i", 1);
}
