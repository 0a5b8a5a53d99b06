/*
 * Fills a ListView with the titles array and, on a tap, starts the activity whose class name is at
 * the same position in the classes array. Both arrays must therefore have the same length and
 * order.
 */
package com.dalvodex.TaylorSwitch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by title and opens the one chosen. The screens are named
 * by class name in R.array.main_screen_classes.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ListView list = findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
			getResources().getStringArray(R.array.main_screen_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The position indexes the classes array directly; a class name with no declared activity
		// makes startActivity throw ActivityNotFoundException.
		String className = getResources().getStringArray(R.array.main_screen_classes)[position];
		startActivity(new Intent().setClassName(this, className));
	}

	@Override
	protected void setContentView()
	{
		// Supplies the layout holding the list that onCreate finds by R.id.list.
		setContentView(R.layout.activity_main);
	}
}
