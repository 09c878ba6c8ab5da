/*
 * Describes one button of a view: its position, declared size, a type string, and image file names
 * for the normal and pressed states. The path-taking getwidth and getheight prefer the real pixel
 * size of the bg image, decoded from path+bg, and fall back to the declared width and height when
 * bg is null or empty. getdensity always decodes the image.
 */
package com.privaria.project.flashgame4.datastore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class buttondata {
	
	public int id;			//id
	public int x;			//x坐标
	public int y;			//y坐标
	public int width;		//宽度
	public int height;		//高度
    String type;	//按钮的类型
	public String bg;			//按钮正常显示的背景图片url	
	public String press;		//按钮按下的背景图片url
	
	public buttondata(int id, int x, int y, String type, int width ,int height , String bg, String press)
	{
		this.id=id;
		this.x=x;
		this.y=y;
		this.width = width;
		this.height= height;
		this.type=type;
		this.bg=bg;
		this.press=press; 
	}
	public buttondata(){
		
	}

	public int getx()
	{
		return x;
	}
    public int gety()
    {
    	return y;
    }
    public int getwidth(String path)
    {
    	int awidth;
    	if(bg!=null&&!bg.equals(""))
    	{
    		// path is joined to bg with no separator, so it must end with one; path "skin/" with
    		// bg "a.png" reads "skin/a.png". decodeFile returns null for a missing or unreadable
    		// file, and the next line then throws.
    		Bitmap bitmap=BitmapFactory.decodeFile(path+bg);
    		awidth=bitmap.getWidth();
    	}
    	else
    	{
    		awidth=width;
    	}
    	return awidth;
    }
    public int getwidth()
    {
    	return width;
    }
    public int getheight(String path)
    {
    	int aheight;
    	if(bg!=null&&!bg.equals(""))
    	{
    		Bitmap bitmap=BitmapFactory.decodeFile(path+bg);
    		aheight=bitmap.getHeight();
    	}
    	else
    	{
    		aheight=height;
    	}
    	return aheight;
    }
    public int getheight()
    {
    	return height;
    }
    public int getid()
    {
    	return id;
    }
    public String gettype()
    {
    	return type;
    }
    public int getdensity(String path)
    {
		Bitmap bitmap=BitmapFactory.decodeFile(path+bg);
		return bitmap.getDensity();
    }
}
