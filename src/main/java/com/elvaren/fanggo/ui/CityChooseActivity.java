/*
 * Lists the available cities and marks the one matching the current city from m_SystemService,
 * whose name also appears in the header. The city data is loaded on a background task, which reads
 * the service's list first and asks the service to load it only when none is held. Each GisMap is
 * wrapped in a CityModel with a selected flag from isSelected. The adapter is created and attached
 * only once that data arrives. Picking a row stores that city as current, sets an OK result and
 * sends a broadcast with AskMainActivity's state-change action.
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

import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.system.vo.GisMap;
import com.elvaren.fanggo.ui.model.CityModel;

import java.util.ArrayList;
import java.util.List;

public class CityChooseActivity extends FragmentBaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{

	ListView m_LvCitys ;//城市
	CityAdapter  m_CityAdapter;
	List<CityModel>                       m_CityModelList;
	private LayoutInflater m_Inflater;
	
	GisMap m_CurrCity;
	
	/*** UI *********************************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.page_city_choose);
		// Read before initHead, which puts this city's name in the header title.
		m_CurrCity=m_SystemService.getCurrCity();
		initHead();
		initPageWidget();
		new ProcessCityLoad(this).execute();
	}

	protected void initHead() {
		initHeader("当前城市-"+m_CurrCity.name, true);
		
	}

	private void initPageWidget() {
		m_Inflater = getLayoutInflater();
		m_LvCitys = (ListView)findViewById(R.id.lv_citys);
		m_LvCitys.setOnItemClickListener(this);		
	}

	

	@Override
	public void onClick(View view) {
		
	}
	
	

	/**
	 * 当前城市是否被选中
	 * 
	 * @param tag
	 * @return
	 */
	boolean isSelected(GisMap tag) {
		// Matches by indexKeys ignoring case, so two GisMap objects whose keys differ only in
		// letter case count as the same city.
		if (this.m_CurrCity.indexKeys.equalsIgnoreCase(tag.indexKeys))
			return true;
		else
			return false;
	}
	
	
	/*** LISTENERS *****************************************************************************************************************/
	
	class CityHolder
	{
	    TextView city;
	    TextView selectView;

	    CityHolder(View view)
	    {
	        city = (TextView) view.findViewById(R.id.tv_city);
	        selectView=(TextView) view.findViewById(R.id.tv_selected);
	    }
	}

	private  class CityAdapter extends BaseAdapter
	{
	    private List<CityModel> list = new ArrayList<CityModel>();
	    LayoutInflater inflater = getLayoutInflater();

	    public void setData(List<CityModel> list)
	    {
	        // A null list is ignored and the previous rows stay.
	        if(list!=null)
	        {
	            this.list = list;
	            notifyDataSetChanged();
	        }
	    }

	    @Override
	    public int getCount()
	    {
	        return list.size();
	    }

	    @Override
	    public CityModel getItem(int poisiston)
	    {
	        return list.get(poisiston);
	    }

	    @Override
	    public long getItemId(int posiston)
	    {
	        return posiston;
	    }

	    @Override
	    public View getView(int position, View view, ViewGroup parent)
	    {
	    	CityModel item=list.get(position);
	        CityHolder holder=null;
	        if(view==null)
	        {
	            view = inflater.inflate(R.layout.item_city, null);
	            holder=new CityHolder(view);      
	        }else{
	            holder=(CityHolder)view.getTag();
	        }
	        // The tag is set on every call, for new and recycled rows alike, so a recycled view
	        // always carries its holder.
	        view.setTag(holder);
	        holder.city.setText(item.city.name);
	        // Only the row matching the current city shows the selected marker.
	        if(item.selected){
	            holder.selectView.setVisibility(View.VISIBLE);            
	        }else{
	        	holder.selectView.setVisibility(View.GONE);
	        }        
	        return view;
	    }
	}

	
    private class ProcessCityLoad extends AbstractAsyncTask<String, Boolean> {
        private List<GisMap> citys = null;

        public ProcessCityLoad (Activity paramActivity)
        {
            super (paramActivity, "加载中...", true, true);
        }

        protected Boolean doInBackground (String[] paramArrayOfString)
        {
        	citys=m_SystemService.getCitys();
        	// The service's list is used if it has entries; otherwise loadCityList runs on this
        	// worker thread and the list is read again. An empty but non-null list still counts as
        	// success and produces no rows.
        	if(citys==null||citys.size()==0){
        		m_SystemService.loadCityList();
            	citys=m_SystemService.getCitys();
            }
            return citys != null;
        }

        protected void onSuccess ()
        {
        	m_CityModelList = new ArrayList<CityModel>();
        	for(GisMap cm:citys){
        		m_CityModelList.add(new CityModel(cm,isSelected(cm)));
        	}
        	// The adapter is created here, so m_CityAdapter stays null until the first load
        	// succeeds; row clicks can only happen after that.
        	m_CityAdapter = new CityAdapter();
        	m_LvCitys.setAdapter(m_CityAdapter);
        	m_CityAdapter.setData(m_CityModelList);
            
        }

        protected void onFailure ()
        {
        }

    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
		CityModel cm=m_CityAdapter.getItem(position);
        // The chosen city is stored as current before the result and the broadcast go out.
        m_SystemService.updateCurrCity(cm.city);
        
        Intent res=new Intent(this, HomePageActivity.class);
		// The result intent names HomePageActivity; nothing in this method finishes the screen.
		setResults(RESULT_OK, res);
		
		Intent update = new Intent();
        update.setAction(AskMainActivity.FILTER_USER_STATE_CHANGE_RESULT);
        sendBroadcast(update);
	}
	
	
}
