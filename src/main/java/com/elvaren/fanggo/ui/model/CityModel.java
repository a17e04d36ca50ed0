/*
 * Pairs a GisMap city with a selection flag; the one-argument constructor starts it unselected.
 */
package com.elvaren.fanggo.ui.model;

import com.elvaren.fanggo.model.system.vo.GisMap;

public class CityModel {

	public GisMap city;
	public boolean selected;
	
	public CityModel(){
		
	}
	
	public CityModel(GisMap city){
		this.city = city;
		selected = false;
	}
	
	public CityModel(GisMap city, boolean selected){
		this.city = city;
		this.selected = selected;
	}
}
