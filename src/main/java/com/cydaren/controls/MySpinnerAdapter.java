/*
 * Adapter for a list of strings that can show a placeholder text instead of the real item. While
 * default mode or always-default is on, getView returns a new TextView holding the placeholder.
 * The first such call turns default mode off, so later calls show the list item. resetDefaultMode
 * or setAlwaysDefault turn the placeholder back on.
 */
package com.cydaren.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cydaren.mall.util.CLog;

import java.util.List;

public class MySpinnerAdapter extends ArrayAdapter<String>  {
	final private static String TAG = "CYDAREN_MySpinnerAdapter";
	private Context context;
	private boolean defaultMode = true;
	private String defaultText;
	private boolean isAlwaysDefault = false;
	public String logTrack = "";
	public MySpinnerAdapter(Context context,int resource, int textViewResourceId, List<String> objects)
	{
		super(context,resource,textViewResourceId,objects);
		this.context = context;
	}
	
	public MySpinnerAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
	}

	public void setDefaultString(String string)
	{
		defaultText = string;
	}
	
	public void resetDefaultMode()
	{
		defaultMode = true;
	}
	
	public boolean isDefaultMode()
	{
		if(isAlwaysDefault)
			return true;
		return defaultMode;
	}
	
	public void setAlwaysDefault(boolean flag)
	{
		isAlwaysDefault = flag;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CLog.v(TAG, logTrack + "getView " + position+" defaultMode:" + defaultMode );
		if(defaultMode || isAlwaysDefault)
		{
			// Cleared on this first placeholder render, so the next getView shows the item at its
			// position; always-default still forces the placeholder on every call.
			defaultMode = false;
			TextView textView = new TextView(context);
			textView.setText(defaultText);
			return textView;
		}
		else
		{
			if(position == 0)
			{
				CLog.v(TAG, logTrack+"here");
			}
			return super.getView(position, convertView, parent);
		}
	}
}
