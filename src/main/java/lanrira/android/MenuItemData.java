package lanrira.android;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;

/** The popup menu's items: titles and a level-list holding one icon per position. */
public class MenuItemData {
	private final LevelListDrawable images;
	private final String[] titles;
	final int count;

	public MenuItemData(LevelListDrawable images, String[] titles, int count) {
		this.images = images;
		this.titles = titles;
		this.count = count;
	}

	public String getTitle(int position) {
		return titles[position];
	}

	Drawable getImage(int position) {
		images.setLevel(position);
		return images.getCurrent();
	}
}
