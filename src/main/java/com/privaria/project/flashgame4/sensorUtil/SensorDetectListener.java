/*
 * Turns accelerometer readings into press and release callbacks for the configured SensorData
 * entries. In swing style (1), each reading enters a 10-sample sliding window per axis. The axis
 * with the widest range, if that range is at least 27, together with whether its minimum came
 * before its maximum, gives a direction code from 1 to 6, and entries whose getActionNum matches
 * get onDown once per change of code. In rotation style (2), the Y value alone drives onDown and
 * onUp for the entries whose action is left or right. A listener must be set before readings
 * arrive, because callbacks are made without a null check.
 */
package com.privaria.project.flashgame4.sensorUtil;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.privaria.project.flashgame4.datastore.SensorData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

public class SensorDetectListener implements SensorEventListener {

	/**
	 * Direction code from the previous reading; ActionSwingKey fires only when the new code
	 * differs, so holding a swing does not repeat onDown.
	 */
	int prefliptowads = 0;
	int style;
	ArrayList<SensorData> sensorList;
	float[] valuesACC;	//加速度传感器
	float X,Y,Z;
	
	private LinkedList<Float> listX;
	private LinkedList<Float> listY;
	private LinkedList<Float> listZ;
	
	private OnSensorActionListener mOnSensorActionListener = null;
	SensorData leftSD, rightSD;
	/**
	 * true means that side is released and may fire onDown; it is set false after the press and
	 * back to true after onUp.
	 */
	boolean left = true;
	boolean right = true;
	
	
	public interface OnSensorActionListener {
		void onDown(SensorData sd);
		void onUp(SensorData sd);
	}

    /**
     * Sets the callback that will be called for sensor event.
     */
    public void setOnSensorActionListener(OnSensorActionListener mOnSensorActionListener){
    	this.mOnSensorActionListener = mOnSensorActionListener;
    }
	
	
	// @param style 1:swing 2:rotation
	
	public SensorDetectListener(int style, ArrayList<SensorData> sensorList) {
		this.style = style;
		this.sensorList = sensorList;
		listX = new LinkedList<Float>();
		listY = new LinkedList<Float>();
		listZ= new LinkedList<Float>();
		
		mOnSensorActionListener = null;
		// Only rotation style looks up the left and right entries; if several match, the last one
		// in the list wins, and a side with no entry stays null.
		if (style == 2){
			for(int i = 0; i<sensorList.size(); i++) {
				if (sensorList.get(i).getAction().equals("left")){
					leftSD = sensorList.get(i);
				} else if (sensorList.get(i).getAction().equals("right")){
					rightSD = sensorList.get(i);
				}
			}
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Other sensor types are ignored; event.values holds x, y and z acceleration in that
		// order.
		if ( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			valuesACC = event.values;
			X = valuesACC[0];
			Y = valuesACC[1];
			Z = valuesACC[2];
			if (style == 1/*SENSOR_SWING*/) {
				int returnNum = sensorSwingProcess(X,Y,Z);
				ActionSwingKey(returnNum, sensorList);
			} else if (style == 2/*SENSOR_ROTATION*/) {
				Rotating_Sense(Y);
			}
			
		}
	}
	
	private int sensorSwingProcess(float Xnew16, float Ynew16, float Znew16){
		int flip = 0;//0：无方向性，1：向+X翻转，2：向-X翻转，3：向+Y翻转，4：向-Y翻转，5：向+Z翻转，6： 向-Z翻转
	    int maxXindex = 0;
	    int minXindex = 0;
	    int maxYindex = 0;
	    int minYindex = 0;
	    int maxZindex = 0;
	    int minZindex = 0;
	    // Until a window holds 10 samples the reading is only appended and its range stays 0, so
	    // the first 10 readings always give code 0.
	    float absX = 0;
	    float absY = 0;
	    float absZ = 0;
	    
	    //若X轴数据达到10个，就取最大，最小值即它们的坐标（0-9），即在list数组的坐标为（0-9），实际为第1-10个数据，小值的坐标在大值的坐标之前，即X运动为第一种。否则为第二种。
		if ( listX.size() < 10  ) {
			listX.addLast( Xnew16);
		} else if ( 10 == listX.size() ) {
			listX.removeFirst();//删除 PQ 前端数据
			listX.addLast(Xnew16);
			float maxX = Collections.max(listX);
			float minX = Collections.min(listX);
			// indexOf finds the first occurrence, so with repeated extreme values the earliest
			// position decides the order test below.
			maxXindex = listX.indexOf(maxX);
			minXindex = listX.indexOf(minX);
			absX = Math.abs(maxX-minX);
		}
		
		//若y轴数据达到10个
		if ( listY.size() < 10  ) {
			listY.addLast( Ynew16);
		} else if ( 10 == listY.size() ) {
			listY.removeFirst();//删除 PQ 前端数据
			listY.addLast(Ynew16);
			float maxY = Collections.max(listY);
			float minY = Collections.min(listY);
			maxYindex = listY.indexOf(maxY);
			minYindex = listY.indexOf(minY);
			absY = Math.abs(maxY-minY);
		}
		
		//若z轴数据达到10个
		if ( listZ.size() < 10  ) {
			listZ.addLast( Znew16);
		} else if ( 10 == listZ.size() ) {
			listZ.removeFirst();//删除 PQ 前端数据
			listZ.addLast(Znew16);
			float maxZ = Collections.max(listZ);
			float minZ = Collections.min(listZ);
			maxZindex = listZ.indexOf(maxZ);
			minZindex = listZ.indexOf(minZ);
			absZ = Math.abs(maxZ-minZ);
		}
		
		// Ties between axes go to X, then Y, then Z, following the order of the equality checks
		// below.
		float Max = Math.max(absX, Math.max(absY, absZ));
		//判断是否为静止
		if ( Max < 27 ){
			flip = 0;
		}
		//取最大值判断是哪一个轴
		else if(Max == absX){
			// Minimum before maximum means the values rose within the window. For example, X
			// samples climbing from -5 to 25 put the minimum at index 0 and the maximum at 9,
			// giving a range of 30 ≥ 27 and code 1.
			if( minXindex < maxXindex) 
				flip = 1;//向X轴正向翻转，排除其它方向的摇动。
			else 
				{flip = 2;
				}
		}else if(Max == absY){
			if( minYindex < maxYindex) 
				flip = 3;//向Y轴正向翻转
			else 
				flip = 4;//向Y轴反向翻转
		}else if(Max == absZ){
			if( minZindex < maxZindex) 
				flip = 5;//向Z轴正向翻转
			else 
				flip = 6;//向Z轴反向翻转
		}
		return flip;
	}
	
	private void Rotating_Sense(float Y) {
		// Y strictly between 2 and 9 presses left, Y strictly between -9 and -2 presses right, and
		// Y from -2 to 2 releases. For example, Y=5 fires onDown(left) once and a later Y=1 fires
		// onUp(left). Readings at 9 or beyond in either direction change nothing, so a pressed
		// side stays pressed.
		if ((Y < 9) && (Y > 2)){
			if(left){
				mOnSensorActionListener.onDown(leftSD);
				left = false;
				System.out.println("LEFT PRESS");
			}
		} else if ((Y < -2) && (Y > -9)) {
			if (right) {
				mOnSensorActionListener.onDown(rightSD);
				right = false;
				System.out.println("RIGHT press");
			}
		} else if ((Y <= 2) && (Y >= -2)){
			// Only one side is released per reading, left first, so after Y=5 then Y=-5 both are
			// pressed and the right release waits for a second neutral reading.
			if (!left) {
				mOnSensorActionListener.onUp(leftSD);
				System.out.println("LEFT RELEASE");
				left = true;
			} else if (!right) {
				mOnSensorActionListener.onUp(rightSD);
				right = true;
				System.out.println("RIGHT RELEASE");
			}
		}
	}
	
	private void ActionSwingKey(int returnNum, ArrayList<SensorData> sensorList) {
		for (int i = 0; i<sensorList.size(); i++){
			// Every entry with the matching code gets onDown, not just the first one; swing style
			// never sends onUp.
			if(  returnNum == sensorList.get(i).getActionNum() && returnNum != prefliptowads) {
				mOnSensorActionListener.onDown(sensorList.get(i));
				System.out.println("returnNum = "+returnNum);
			}
		}
		// Updated on every reading, including code 0, so coming to rest and then swinging the same
		// way again fires again.
		prefliptowads = returnNum;
			
	}

}
