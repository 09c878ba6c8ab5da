/*
 * Collects a layout's views in insertion order. num holds the count declared in the XML and is not
 * kept in step with size().
 */
package com.privaria.project.flashgame4.datastore;

import java.util.ArrayList;

public class viewtabledata {

	int num;		//视图个数
	ArrayList<viewdata> viewtable;
	public viewtabledata(int num,ArrayList<viewdata> viewtable)
	{
		this.num=num;
		this.viewtable=viewtable;
	}

	public viewtabledata()
	{
		viewtable = new ArrayList<viewdata>();
	}

	public boolean add(viewdata vd)
	{
		 return viewtable.add(vd);  	
	}

	public int size()
	{
		return viewtable.size();
	}

	public viewdata get(int index)
	{
		return viewtable.get(index);
	}
}
