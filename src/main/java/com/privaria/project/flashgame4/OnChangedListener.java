/*
 * Callback that receives a new boolean value when one changes.
 */
package com.privaria.project.flashgame4;

public interface OnChangedListener 
{
	public void OnChanged( boolean newval );
}
