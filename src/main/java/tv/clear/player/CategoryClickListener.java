/*
 * Handles a tap on one category button by marking it as the only selected child of the category
 * bar and filling the grid with a new adapter for that category's titles.
 */
package tv.clear.player;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

public final class CategoryClickListener implements View.OnClickListener{public final Map.Entry entry;public final VodLibraryActivity owner;public final LinearLayout categoryBar;public final Button selectedButton;public final RecyclerView grid;public final XtreamVod.Title category;public CategoryClickListener(VodLibraryActivity a,LinearLayout c,Button b,RecyclerView g,XtreamVod.Title cat,Map.Entry e){owner=a;categoryBar=c;selectedButton=b;grid=g;category=cat;entry=e;}
		/**
		 * Selection follows selectedButton, not the clicked view v. The entry's value is cast to a
		 * raw List, so it must hold the items the adapter expects.
		 */
		@Override public void onClick(View v){for(int i=0;i<categoryBar.getChildCount();i++)categoryBar.getChildAt(i).setSelected(categoryBar.getChildAt(i)==selectedButton);grid.setAdapter(new VodAdapter(owner,category,(List)entry.getValue()));}}
