import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from one strip image: 95 equal cells in a row for the characters 32 to 126.
 */
public class BitmapFont
{
	public int lineHeight;
	private Image image;
	private int cellWidth;

	public BitmapFont(String path) throws IOException
	{
		image = Image.createImage(path + ".png");
		cellWidth = image.getWidth() / 95;
		lineHeight = image.getHeight();
	}

	public int stringWidth(String text)
	{
		return text.length() * cellWidth;
	}

	/**
	 * Each character is drawn through a clip of its cell; the clip found is restored after.
	 */
	public void draw(Graphics g, String text, int x, int y)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		for (int i = 0; i < text.length(); ++i)
		{
			int cell = text.charAt(i) - 32;
			if (cell >= 0 && cell < 95)
			{
				int cellX = x + i * cellWidth;
				g.setClip(cellX, y, cellWidth, lineHeight);
				g.drawImage(image, cellX - cell * cellWidth, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Breaks the text at spaces into lines no wider than width px, keeping its own line breaks,
	 * and joins the lines with \n. A single word wider than width stays whole.
	 */
	public String wrap(String text, int width)
	{
		StringBuffer wrapped = new StringBuffer();
		String[] paragraphs = split("\n", text);
		for (int p = 0; p < paragraphs.length; ++p)
		{
			if (p > 0)
			{
				wrapped.append('\n');
			}
			String[] words = split(" ", paragraphs[p]);
			String line = words[0];
			for (int w = 1; w < words.length; ++w)
			{
				if (stringWidth(line + " " + words[w]) <= width)
				{
					line = line + " " + words[w];
				}
				else
				{
					wrapped.append(line).append('\n');
					line = words[w];
				}
			}
			wrapped.append(line);
		}
		return wrapped.toString();
	}

	/**
	 * The parts of text between each delim, empty parts included.
	 */
	public static String[] split(String delim, String text)
	{
		Vector parts = new Vector();
		int start = 0;
		int index;
		while ((index = text.indexOf(delim, start)) >= 0)
		{
			parts.addElement(text.substring(start, index));
			start = index + delim.length();
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
