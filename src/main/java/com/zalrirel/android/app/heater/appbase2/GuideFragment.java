/*
 * Lists three troubleshooting entries and opens a fault dialog for the one tapped. The entries are
 * built once in onCreateView and then rendered by the inner adapter, which is set in
 * onActivityCreated. A tap matches the entry's title resource to a fixed triple of detail, cause
 * and remedy strings. Those three ids are passed to FaultDialog as arguments.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.LoggingFragment;
import com.zalrirel.android.app.heater.appbase2.SettingMenuFragment.MenuItem2;

import java.util.ArrayList;
import java.util.List;

public class GuideFragment extends LoggingFragment implements
		OnClickListener {

	/**
	 * Holds the three guide entries, which all share one icon. titleRes is the only field that
	 * tells them apart, and onListItemClick relies on it.
	 */
	private List<MenuItem2> guideItems = new ArrayList<MenuItem2>();

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		MenuItem2 item = guideItems.get(position);
		// Each title id maps to its own cause and remedy ids. An entry whose title matches none of
		// the three does nothing when tapped.
		if (item.titleRes == R.string.guide_detail_1) {
			showFaultDialog(R.string.guide_detail_1, R.string.guide_cause_1,
					R.string.guide_remedy_1);
		} else if (item.titleRes == R.string.guide_detail_2) {
			showFaultDialog(R.string.guide_detail_2, R.string.guide_cause_2,
					R.string.guide_remedy_2);
		} else if (item.titleRes == R.string.guide_detail_3) {
			showFaultDialog(R.string.guide_detail_3, R.string.guide_cause_3,
					R.string.guide_remedy_3);
		}
	}

	@Override
	protected String getLogTag() {
		return "FragmentGuide";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new GuideAdapter(getActivity()));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			getFragmentManager().popBackStack();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The field outlives the view, so onCreateView can run again, for example after returning
		// from the back stack. Without this guard the three entries would be appended again and
		// show as six rows.
		if (guideItems.isEmpty()) {
			loadGuideItems();
		}
		View view = inflater.inflate(R.layout.fragment_guide, container, false);
		view.findViewById(R.id.back).setOnClickListener(this);
		((TextView) view.findViewById(R.id.title)).setText(R.string.troubleshoot_guide);
		return view;
	}

	private void loadGuideItems() {
		guideItems.add(new MenuItem2(R.drawable.guide_select_ic,
				R.string.guide_detail_1));
		guideItems.add(new MenuItem2(R.drawable.guide_select_ic,
				R.string.guide_detail_2));
		guideItems.add(new MenuItem2(R.drawable.guide_select_ic,
				R.string.guide_detail_3));
	}

	/**
	 * Only resource ids travel in the Bundle, under "key.fault", "key.cause" and "key.remedy", so
	 * FaultDialog resolves the strings itself.
	 */
	private void showFaultDialog(int fault, int cause, int remedy) {
		FaultDialog dialog = new FaultDialog();
		Bundle args = new Bundle();
		args.putInt("key.fault", fault);
		args.putInt("key.cause", cause);
		args.putInt("key.remedy", remedy);
		dialog.setArguments(args);
		dialog.show(getFragmentManager(), "DialogFault");
	}

	private class GuideAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public GuideAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return guideItems.size();
		}

		@Override
		public Object getItem(int position) {
			return guideItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and its icon and text are overwritten from the entry at
			// this position.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.list_item_guide, null);
			}
			ImageView icon = (ImageView) convertView
					.findViewById(R.id.micon);
			TextView text = (TextView) convertView
					.findViewById(R.id.mtext);
			icon.setImageResource(guideItems.get(position).iconRes);
			text.setText(guideItems.get(position).titleRes);
			return convertView;
		}
	}
}
