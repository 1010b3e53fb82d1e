/*
 * Converts a bound value for a view according to an integer type code.
 */
package net.duohuo.dhroid.adapter;

import android.view.View;

public interface ValueFix {
	
	public Object fix(View itemView,Object value,int type);

}
