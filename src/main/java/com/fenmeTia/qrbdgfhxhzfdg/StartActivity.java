/*
 * Reads fully qualified class names from a string array, resolves each one's manifest label
 * through the package manager and shows the labels in a plain list. classNames keeps the same
 * order, so a tapped position maps back to its class.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the activities named in activity_000_classes by their titles and opens
 * the tapped one.
 */
public class StartActivity extends ListActivity {
	private String[] classNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		classNames = getResources().getStringArray(R.array.activity_000_classes);
		String[] titles = new String[classNames.length];
		for (int i = 0; i < classNames.length; i++) {
			try {
				// ComponentName(this, name) takes this app's package and the class name as given,
				// so each array entry must be a full class name.
				titles[i] = getPackageManager().getActivityInfo(new ComponentName(this, classNames[i]), 0)
						.loadLabel(getPackageManager()).toString();
			}
			catch (PackageManager.NameNotFoundException e) {
				// An entry the manifest doesn't declare is listed by its raw class name.
				titles[i] = classNames[i];
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		startActivity(new Intent().setClassName(this, classNames[position]));
	}
}
