package com.privaria.project.flashgame4.datastore;

/**
 * One sensor element. action is null until set, and key is 0 when the attribute is missing.
 */
public class SensorData {
	/*  sensor tag may have attribute:
	 *  action -> xpos xneg ypos yneg zpos zneg left right
	 *  key -> key code
	 *  feedback -> on off
	 *  */
	private String action;
	private int key;
	private boolean feedback = false;
	
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public int getKey() {
		return key;
	}
	public void setKey(int key) {
		this.key = key;
	}
	public boolean isFeedback() {
		return feedback;
	}
	public void setFeedback(boolean feedback) {
		this.feedback = feedback;
	}
	/**
	 * Maps action to the flip code from sensorSwingProcess. "left" gives 1 like "xpos", and
	 * "right" gives 2 like "xneg". Any other action gives 0, and a null action throws
	 * NullPointerException.
	 */
	public int getActionNum() {
		int num = 0;
		if (action.equals("xpos") || action.equals("left")){
			num = 1;
		} else if (action.equals("xneg") || action.equals("right")) {
			num = 2;
		} else if (action.equals("ypos")) {
			num = 3;
		} else if (action.equals("yneg")) {
			num = 4;
		} else if (action.equals("zpos")) {
			num = 5;
		} else if (action.equals("zneg")) {
			num = 6;
		}
		
		return num;
		
	}
	
}
