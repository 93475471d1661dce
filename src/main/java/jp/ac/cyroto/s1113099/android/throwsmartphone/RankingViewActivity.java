/*
 * Shows the ranking as a list. onCreate displays a progress dialog and calls
 * RankingManager.getRanking with this activity as the listener. The callback then either installs
 * a RankingAdapter or shows an error toast, and in both cases dismisses the dialog. Tapping a row
 * opens a detail dialog for that entry.
 */
package jp.ac.cyroto.s1113099.android.throwsmartphone;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.util.List;

/**
 * 順位表を表示する
 *
 */
public class RankingViewActivity extends ListActivity implements RankingManager.OnReceiveRankingListener {
	/**
	 * Shown in onCreate and dismissed by whichever callback, success or failure, arrives.
	 */
	ProgressDialog dialog;
	/**
	 * Kept so onDestroy can call destroy on it.
	 */
	AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ranking);

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				RankingViewActivity.this.finish();
			}
		});

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter holds RankingData, so each row maps straight back to its entry.
				RankingManager.RankingData data = (RankingManager.RankingData)getListAdapter().getItem(position);
				new AlertDialog.Builder(RankingViewActivity.this)
					.setTitle(R.string.detail)
					.setMessage(getString(
							R.string.ranking_detail_templete,
							data.getUserName(),
							100*data.getFlightHeight(),
							data.getGameScore(),
							data.getModelName(),
							data.getPlayDate()))
					.setPositiveButton(R.string.ok, null)
					.setCancelable(true)
					.create()
					.show();
			}
        });
        //データをInternetからインポート
		dialog = ProgressDialog.show(this, getText(R.string.connection_wait),
				getText(R.string.get_ranking_progress), false, true);
		// Passes this activity as the listener; the returned call id is not needed because there
		// is only one request.
		RankingManager.getRanking(this);

		adView = AdManager.getView(this);
		((ViewGroup)findViewById(R.id.adView)).addView(adView);
    }

    @Override
    protected void onDestroy() {
    	adView.destroy();
    	super.onDestroy();
    }

    /**
     * List表示用Adapter
     *
     */
	public class RankingAdapter extends ArrayAdapter<RankingManager.RankingData>{
		private LayoutInflater inflater;

		public RankingAdapter(Context context, List<RankingManager.RankingData> objects) {
			super(context, R.layout.list, objects);
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if(view == null){
				// Inflates a row only when no recycled view is offered, and reuses convertView
				// otherwise.
				view = inflater.inflate(R.layout.list, null);
			}

			RankingManager.RankingData data = getItem(position);
			((TextView)view.findViewById(R.id.rankView))
				.setText(getContext().getString(R.string.rank_templete, position+1));
			((TextView)view.findViewById(R.id.nameView)).setText(data.getUserName());
			((TextView)view.findViewById(R.id.scoreView)).setText(String.valueOf(data.getGameScore()));

			return view;
		}
	}

	/**
	 * Runs on the RankingManager handler's thread, and replaces any existing adapter with the
	 * received list.
	 */
	public void onReceiveRanking(int id, List<RankingManager.RankingData> ranking) {
		dialog.dismiss();
		setListAdapter(new RankingAdapter(this, ranking));
	}

	public void onFailure(int id, int resultCode) {
		dialog.dismiss();
		// RankingManager uses 0 for an exception such as a network or parse error; any other value
		// is an HTTP status from the server.
		if(resultCode == 0){
			Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show();
		} else {
			Log.w("error", String.valueOf(resultCode));
			Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
		}
	}
}
