/*
 * Holds the parsed sensor configuration: a style number, 0 unless set, and the SensorData entries
 * in the order add was called. size and get expose that list by index, and get throws for an index
 * outside 0 to size()-1.
 */
package com.privaria.project.flashgame4.datastore;

import java.util.ArrayList;

public class SensorListData {
    private int style = 0;
    private ArrayList<SensorData> sensorList;
    
    public SensorListData(){
    	sensorList = new ArrayList<SensorData>();
    }
    
    public ArrayList<SensorData> getSensorList() {
		return sensorList;
	}
	
	public int getStyle() {
		return style;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public boolean add(SensorData vd)
    {
		return sensorList.add(vd);    	
    }
	
    public int size()
	{
		return sensorList.size();
	}
    
    public SensorData get(int index)
	{
    	return sensorList.get(index);
	}
    
}
