/*
 * Shows a tappable list of cities and returns the keys of the chosen cities as one
 * semicolon-joined string under the "citys" extra. onCreate splits the incoming "citys" extra into
 * m_CitySelected, then starts ProcessCityLoad, which reads the city list from m_SystemService in
 * the background. The load's onSuccess wraps each GisMap in a CityModel, marks it selected through
 * isSelected, and binds the list to a CityAdapter. Item taps flip the model's flag and the row's
 * tick together. The header's confirm button runs confirmSelect, which joins the selected keys in
 * list order.
 */
package com.elvaren.fanggo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaren.base.tool.Misc;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.system.vo.GisMap;
import com.elvaren.fanggo.ui.model.CityModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：城市选择
 */
public class CitySeletedActivity extends FragmentBaseActivity 
		implements View.OnClickListener, AdapterView.OnItemClickListener {
	private LayoutInflater m_Inflater;
	TextView m_TvFinish;
	ListView m_LvCitys;
	CityAdapter m_CityAdapter;
	List<CityModel> m_CityModelList;
	
	/**
	 * Keys parsed from the incoming "citys" extra by splitting on ';', so "a;b" becomes ["a","b"];
	 * left null when the extra is empty, which isSelected treats as nothing preselected.
	 */
	String[] m_CitySelected;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.page_city_mutil_select);
		
		String citys = this.getIntent().getStringExtra("citys");
		if (!Misc.isEmpty(citys))
			m_CitySelected = citys.split(";");
		
		initHead();
		initPageWidget();
		// The city list arrives asynchronously, so m_CityModelList stays null until the load's
		// onSuccess runs; confirmSelect checks for that null.
		new ProcessCityLoad(this).execute();
	}
	
	protected void initHead()
	{
		initHeader("选择城市(可多选)", true);
		
		m_TvFinish = (TextView)findViewById(R.id.v_headRight);
		m_TvFinish.setText("确认");
		m_TvFinish.setOnClickListener(this);
	}
	
	private void initPageWidget(){
		m_Inflater = getLayoutInflater();
		m_LvCitys  = (ListView)this.findViewById(R.id.lv_citys);
		m_LvCitys.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v == m_TvFinish)
			confirmSelect();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		CityAdapter adapter = (CityAdapter)parent.getAdapter();
		CityModel city = adapter.getItem(position);
		
		// Flips the model flag and sets the tapped row's tick directly instead of notifying the
		// adapter; getView reads the same flag when the row is rebound, so a scrolled-back row
		// still shows the right state.
		city.selected = !city.selected;
		if(city.selected)
			view.findViewById(R.id.tv_selected)
				.setVisibility(View.VISIBLE);
		else
			view.findViewById(R.id.tv_selected)
				.setVisibility(View.GONE);
	}
	
	/**
	 * 执行加载城市
	 */
	private class ProcessCityLoad extends AbstractAsyncTask<String, Boolean>{
		private List<GisMap> citys=null;

		public ProcessCityLoad(Activity act) {
			super(act, "加载中...", true, true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Tries the stored list first; when it is null or empty, asks the service to reload
			// and reads it again, and reports whether any list, even an empty one, was obtained.
			citys = m_SystemService.getCitys();
			// 加载不到,刷新缓存
			if(citys==null || citys.size()==0)
			{
				m_SystemService.loadCityList();
				citys = m_SystemService.getCitys();
			}
			
			return citys != null;
		}
		
		@Override
		protected void onSuccess() {
			// Builds a fresh model list on each load, with each city preselected when its key
			// appears in m_CitySelected.
			m_CityModelList = new ArrayList<CityModel>();
			CityModel cityModel = null;
			for (GisMap citie:citys) {
				cityModel = new CityModel(citie, isSelected(citie));
				m_CityModelList.add(cityModel);
			}
			m_CityAdapter = new CityAdapter();
			m_LvCitys.setAdapter(m_CityAdapter);
			// setData replaces the adapter's list only for a non-null argument and then notifies
			// the ListView to redraw.
			m_CityAdapter.setData(m_CityModelList);
		}
		
		@Override
		protected void onFailure() {
		}
	}

	/**
	 * Case-insensitive match of each preselected key against the city's indexKeys; this is a
	 * linear scan per city, so loading costs cities times preselected keys.
	 */
	boolean isSelected(GisMap city){
		if(m_CitySelected==null || m_CitySelected.length == 0)
			return false;
		
		for(String key : m_CitySelected){
			if(key.equalsIgnoreCase(city.indexKeys))
				return true;
		}
		
		return false;
	}
	
	class CityHolder{
		TextView city;
		TextView selectView;
		
		CityHolder(View v){
			city = (TextView)v.findViewById(R.id.tv_city);
			selectView   = (TextView)v.findViewById(R.id.tv_selected);
		}
	}
	
	/**
	 * 城市Adapter
	 * 
	 */
	private class CityAdapter extends BaseAdapter {
		private List<CityModel> list = new ArrayList<CityModel>();
		LayoutInflater inflater;
		public CityAdapter() {
			inflater = getLayoutInflater();
		}
		
		public void setData(List<CityModel> o) {
			if (o != null){
				list = o;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public CityModel getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			CityModel role  = list.get(position);
			CityHolder holder;
			// New rows get a CityHolder stored as the view tag, and recycled rows reuse that tag,
			// so the lookups run once per row view.
			if(view==null){
				view = inflater.inflate(R.layout.item_city, null);
				holder = new CityHolder(view);
			}else{
				holder = (CityHolder)view.getTag();
			}
			
			view.setTag(holder);
			
			holder.city.setText(role.city.name);
			if(role.selected)
				holder.selectView.setVisibility(View.VISIBLE);
			else
				holder.selectView.setVisibility(View.GONE);

			return view;
		}
	}

	/**
	 * 确认选择的城市
	 */
	private void confirmSelect() {
		// Joins selected keys with ';' in list order, e.g. selected keys "x" then "y" give "x;y",
		// the same format onCreate reads from "citys".
		StringBuilder sb = new StringBuilder();
		if(m_CityModelList != null)
		for(CityModel city:m_CityModelList)
		{
			if(city.selected){
				if(sb.length()>0) sb.append(";");
				sb.append(city.city.indexKeys);
			}
		}
		
		// Covers both "nothing ticked" and "list never loaded": a message is shown and no result
		// is set.
		if(sb.length()==0){
			this.showmsg("请选择至少一个城市！");
			return;
		}
		
		// The result intent names ApplySolverActivity, carries the joined keys under "citys", and
		// is handed to setResults with RESULT_OK.
		Intent data = new Intent(this, ApplySolverActivity.class);
		data.putExtra("citys", sb.toString());
		setResults(Activity.RESULT_OK, data);
	}
}
