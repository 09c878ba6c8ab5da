/*
 * A view is one device appearance: a background image name, an orientation string, and the buttons
 * placed on it in insertion order. The no-argument constructor starts an empty button list, while
 * the other constructor keeps the list it is given. getwidth and getheight decode path+bg on every
 * call to report the background's pixel size.
 */
package com.privaria.project.flashgame4.datastore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

public class viewdata {
	/*view 视图  对应着展示不同的设备外观
	 * view 定义为有如下元素：view的背景图片，该视图中的所有按钮
	 * view 为所有按钮的集合
	 * */
	int id;
	public String bg;
	public String orientation;		//旋转的模式
	ArrayList<buttondata> view;
	public viewdata(int id, String bg, ArrayList<buttondata> view)
	{
		this.id=id;
		this.bg=bg;
		this.view= view;
	}

	public viewdata(){
		view = new ArrayList<buttondata>();  //新建视图
	}
	
	public boolean add(buttondata btd)
	{
		return view.add(btd);    	
	}

	public int size()
	{
		return view.size();
	}

	public buttondata get(int index)
	{
		return view.get(index);
	}
	
    public int getwidth(String path)
    {
		Bitmap bitmap=BitmapFactory.decodeFile(path+bg);
		return bitmap.getWidth();
    }
    public int getheight(String path)
    {
		Bitmap bitmap=BitmapFactory.decodeFile(path+bg);
		return bitmap.getHeight();
    }
	
}
