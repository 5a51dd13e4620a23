/*
 * Adapts a MenuItemData to a grid: the item count comes from the data's count field, and each cell
 * is a centred TextView showing the position's title with its level-list icon drawn above it.
 * refreshData swaps in new data and notifies the grid to redraw.
 */
package lanrira.android;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** Shows the popup menu's items in its grid, each an icon above its title. */
public class GridViewAdapter extends BaseAdapter {
	private final Context context;
	private MenuItemData data;

	public GridViewAdapter(Context context, MenuItemData data) {
		this.context = context;
		this.data = data;
	}

	public void refreshData(MenuItemData data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Uses the count given to MenuItemData, not the titles array length, so a count larger
		// than the array makes getTitle throw.
		return data.count;
	}

	@Override
	public Object getItem(int position) {
		return data.getTitle(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is a TextView; otherwise a new one is built.
		TextView item = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		item.setGravity(Gravity.CENTER);
		item.setPadding(4, 12, 4, 12);
		item.setText(data.getTitle(position));
		// getImage sets the shared level-list to this position's level, so the drawable is read
		// right away, before another position changes the level.
		item.setCompoundDrawablesWithIntrinsicBounds(null, data.getImage(position), null, null);
		return item;
	}
}
