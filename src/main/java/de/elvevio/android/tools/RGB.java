/*
 * Holds an RGB colour built from explicit components, a colour keyword or a six-digit hex string,
 * and turns it into a packed integer or an average brightness.
 */
package de.elvevio.android.tools;

public class RGB {
	public int red;
	public int green;
	public int blue;

	public RGB(int r, int g, int b) {
		this.red = r;
		this.green = g;
		this.blue = b;
	}

	public int b() {
		return blue;
	}

	public int g() {
		return green;
	}

	/**
	 * Integer mean, e.g. orange (255, 102, 0) gives 357 / 3 = 119.
	 */
	public int getBrightness() {
		return (red + green + blue) / 3;
	}

	public int r() {
		return red;
	}

	/**
	 * Keywords are checked before hex parsing, so six-letter names like "orange" and "purple"
	 * never reach the hex branch. Null or any other length falls back to grey 160; otherwise each
	 * pair is read as hex, e.g. "ff8800" gives 255, 136, 0.
	 */
	public RGB(final String colorName) {
		red = 0;
		green = 0;
		blue = 0;
		if ("red".equals(colorName)) {
			red = 255;
			green = 20;
		} else if ("green".equals(colorName)) {
			green = 200;
			red = 50;
		} else if ("darkred".equals(colorName)) {
			red = 130;
			blue = 50;
		} else if ("lightred".equals(colorName)) {
			red = 255;
			green = 136;
			blue = 136;
		} else if ("darkgreen".equals(colorName)) {
			green = 100;
			red = 10;
		} else if ("blue".equals(colorName)) {
			blue = 200;
			green = 20;
			red = 10;
		} else if ("lightblue".equals(colorName)) {
			red = 150;
			green = 200;
			blue = 255;
		} else if ("white".equals(colorName)) {
			red = 255;
			green = 255;
			blue = 255;
		} else if ("black".equals(colorName)) {
			red = 20;
			green = 20;
			blue = 25;
		} else if ("yellow".equals(colorName)) {
			red = 255;
			green = 200;
		} else if ("purple".equals(colorName)) {
			red = 136;
			blue = 170;
			green = 0;
		} else if ("orange".equals(colorName)) {
			red = 255;
			green = 102;
			blue = 0;
		} else if ("grey".equals(colorName)) {
			red = 100;
			green = 100;
			blue = 100;
		} else if (colorName == null || colorName.length() != 6) {
			red = 160;
			green = 160;
			blue = 160;
		} else {
			red = Integer.parseInt(colorName.substring(0, 2), 16);
			green = Integer.parseInt(colorName.substring(2, 4), 16);
			blue = Integer.parseInt(colorName.substring(4, 6), 16);
		}

	}

	/**
	 * Packs as 0xRRGGBB without alpha, e.g. orange gives 255*65536 + 102*256 = 16737792.
	 */
	public int toInt() {
		return blue + green * 256 + red * 256 * 256;
	}


}
