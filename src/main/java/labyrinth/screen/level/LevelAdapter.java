package labyrinth.screen.level;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import labyrinth.AppContainer;
import labyrinth.ResourceIdSet;

/**
 * The rows of a level pack list: each pack's name and progress, drawn as installed or not by
 * whether its zip is in the files dir.
 */
public final class LevelAdapter extends BaseAdapter {
	private final Activity activity;
	private final ArrayList<LevelPack> packs = new ArrayList<LevelPack>();

	public LevelAdapter(final Activity activity) {
		this.activity = activity;
	}

	/** Puts the pack in place of the one with its file name, or adds it at the end. */
	public void updateLevel(final LevelPack pack) {
		for (int i = 0; i < packs.size(); i++) {
			if (packs.get(i).getFileName().equals(pack.getFileName())) {
				packs.set(i, pack);
				return;
			}
		}
		packs.add(pack);
	}

	@Override
	public int getCount() {
		return packs.size();
	}

	@Override
	public Object getItem(final int position) {
		return packs.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			row = new LinearLayout(activity);
			row.setPadding(10, 10, 10, 10);
			row.addView(new ImageView(activity));
			final TextView text = new TextView(activity);
			text.setTextColor(Color.WHITE);
			text.setTextSize(18);
			text.setPadding(10, 0, 0, 0);
			row.addView(text);
		}
		final LevelPack pack = packs.get(position);
		final boolean installed = new File(activity.getFilesDir(), pack.getFileName()).exists();
		final ResourceIdSet ids = AppContainer.getResourceIds();
		row.setBackgroundResource(installed ? ids.levelBackDrawable : ids.levelBackYDrawable);
		((ImageView) row.getChildAt(0)).setImageResource(installed ? ids.levelBoubleDrawable : ids.levelBoubleYDrawable);
		((TextView) row.getChildAt(1)).setText(pack.getName() + "\n" + (installed
				? "Completed " + pack.getCompleted() + " of " + pack.getNumberOfLevels() + " levels"
				: "Not installed"));
		return row;
	}
}
