import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class BitmapFont {
	public static BitmapFont instance;
	public static BitmapFont getInstance(){
		if(instance == null)instance = new BitmapFont();
		return instance;
	}

	// ===========================================================
	// Fields
	// ===========================================================

	// 字体图片控制信息（在文件头中）
	private int glyphRows;
	private int glyphCols;
	private int charCount; // 字库中的字数
	private String charSet = ""; // 字库表
	private int narrowWidth; // 窄字宽度
	private int[] wideWidths; // 宽字宽度
	private int[] bitmapData; // 字型数据
	private int[] glyphBuffer; // 当前字型数据
	private int glyphSize;
	private int totalBytes; // 字库的总字节数

	public BitmapFont() {
	}

	public void load(String fileName) {
		try {
			DataInputStream dis;
			InputStream is = this.getClass().getResourceAsStream("/" + fileName + ".kdmf");
			dis = new DataInputStream(is);

			// 字体信息
			glyphRows = is.read();
			glyphCols = is.read();
			// Each glyph row holds glyphCols bytes of eight pixels each, so a glyph is glyphCols*8
			// pixels wide and glyphRows tall; with 2 columns and 16 rows a glyph takes 32 bytes.
			glyphSize = glyphRows * glyphCols; // 每字字节数
			glyphBuffer = new int[glyphSize]; // 当前字型数据
			// 字库中的字数
			charCount = (is.read() << 8) + is.read();
			totalBytes = charCount * glyphRows * glyphCols; // 字库的总字节数

			// Each character in the table is read as a two-byte UTF-16 value, and its position in
			// charSet is also its glyph index in bitmapData.
			for (int i = 0; i < charCount; i++) {
				char theChar = dis.readChar();
				charSet += theChar;
			}

			// The file stores three width bytes after the table: the narrow width, then
			// wideWidths[0] for wide characters and wideWidths[1], which getSpacing returns as the
			// line height used for vertical anchoring.
			narrowWidth = is.read(); // 窄字宽度
			wideWidths = new int[2]; // 宽字宽度
			for (int i = 0; i < 2; i++)
				wideWidths[i] = is.read();

			bitmapData = new int[totalBytes];
			for (int i = 0; i < totalBytes; i++)
				bitmapData[i] = is.read();

			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 在指定的画面上显示字符串
	 *
	 * @param g
	 *
	 * @param newString
	 *            要显示的字符串
	 * @param x
	 *            指定显示字符串的水平坐标
	 *
	 * @param y
	 *            指定显示字符串的垂直坐标
	 *
	 * @param anchor
	 *            与显示字符串相关的显示位置
	 */
	public void drawString(Graphics g, String newString, int x, int y,
			int anchor) {
		// The text is drawn one pixel lower than the y that was passed in; anchoring below is
		// measured from that shifted y.
		y++;
		int len = newString.length();
		int offsetx = 0;
		int sw = stringWidth(newString);
		if ((anchor & Graphics.RIGHT) != 0)
			x -= sw;
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= getSpacing();
		if ((anchor & Graphics.HCENTER) != 0)
			x -= sw >> 1;
		// BASELINE and VCENTER are handled the same way, moving the text up by half of getSpacing.
		if ((anchor & Graphics.BASELINE) != 0
				|| (anchor & Graphics.VCENTER) != 0)
			y -= getSpacing() >> 1;
		char c;

		for (int i = 0; i < len; i++) {
			c = newString.charAt(i);
			selectGlyph(c);

			// Codes below 0x7F are drawn at narrowWidth and everything else at wideWidths[0];
			// stringWidth, charWidth and charsWidth use the same split, so changing it here alone
			// would misplace anchored text.
			if (c < '\u007F') {
				drawGlyph(g, x + offsetx, y, anchor);
				offsetx += narrowWidth;
			} else {
				drawGlyph(g, x + offsetx, y, anchor);
				offsetx += wideWidths[0];
			}
		}
	}

	/**
	 * 在指定的画面上画字型内容
	 *
	 * @param g
	 *
	 * @param x
	 *            指定显示字符串的水平坐标
	 *
	 * @param y
	 *            指定显示字符串的垂直坐标
	 *
	 * @param anchor
	 *            与显示字符串相关的显示位置
	 */
	private void drawGlyph(Graphics g, int x, int y, int anchor) {
		int r, c, k;

		for (r = 0; r < glyphRows; r++) {
			for (c = 0; c < glyphCols; c++) {
				for (k = 0; k < 8; k++) {
					// 0x80 >> k tests the bits from most significant to least, so bit 7 of each
					// byte is the leftmost pixel.
					if ((glyphBuffer[r * glyphCols + c] & (0x80 >> k)) != 0) {
						// Each lit pixel is drawn as a line of length zero, giving one g.drawLine
						// call per set bit.
						g.drawLine(x + c * 8 + k, y + r, x + c * 8 + k, y + r);
					}
				}
			}
		}
	}

	/**
	 * 选择要显示的字库图像内容
	 *
	 * @param ch
	 *            显示的字符
	 */
	private void selectGlyph(char ch) {
		int glyphIndex = charSet.indexOf(ch);

		// A character that is not in the table is drawn with the last glyph in the font, so the
		// font needs at least one glyph.
		if (glyphIndex == -1) { // 缺字符数据，用最后一个字符来显示
			System.arraycopy(bitmapData, (charCount - 1) * glyphSize, // 移动至最后一个字符起始地址
					glyphBuffer, 0, glyphSize);
		} else {
			System.arraycopy(bitmapData, glyphIndex * glyphSize, glyphBuffer,
					0, glyphSize);
		}
	}

	/**
	 * 确定以像素为单位的字符串的宽度
	 *
	 * @param s
	 *            要查询字符串
	 *
	 * @return 像素数对字符串的宽
	 */
	public int stringWidth(String s) {
		int len = s.length();
		int ret = 0;

		for (int i = 0; i < len; i++) {
			if (s.charAt(i) < '\u007F')
				ret += narrowWidth;
			else
				ret += wideWidths[0];
		}

		return ret;
	}

	/**
	 * 确定以像素为单位的字符的宽度
	 *
	 * @param ch
	 *            字符宽度被查询
	 *
	 * @return 字符的像素数是
	 */
	public int charWidth(char ch) {
		if (ch < '\u007F')
			return narrowWidth;
		else
			return wideWidths[0];
	}

	/**
	 * 确定字符数组从 offset 到数组末尾的字符的像素宽度
	 *
	 * @param ch
	 *            字符数组被查询的宽度，为 null 时返回 0
	 * @param offset
	 *            第一个字符的偏移量
	 * @param length
	 *            未使用
	 * @return 字符子数组的像素宽度
	 * @exception IllegalArgumentException
	 *                if {@code offset} is negative or greater than the length of {@code ch}
	 */
	public int charsWidth(char[] ch, int offset, int length) {
		if (ch == null)
			return 0;

		int max = ch.length;

		if (offset < 0 || offset > max)
			throw new IllegalArgumentException();

		// 累计
		int ret = 0;

		for (int i = offset; i < max; i++) {
			if (ch[i] < '\u007F')
				ret += narrowWidth;
			else
				ret += wideWidths[0];
		}

		return ret;
	}

	/**
	 * 获得一个与此字体对象相关联的间距
	 */
	public int getSpacing() {
		return wideWidths[1];
	}
}
