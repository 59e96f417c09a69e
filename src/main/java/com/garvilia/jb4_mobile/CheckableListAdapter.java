/*
 * An ArrayAdapter over a list of strings that draws each row as a label plus a check icon, keeps
 * checked rows in a SparseBooleanArray keyed by position, and highlights the most recently touched
 * row. getView reuses recycled rows through a ViewHolder stored in the view tag. It shows the
 * check or uncheck icon only while check mode is on and colours the row at lastPosition.
 * clearSelection, removeItem, clearChecked and setItemChecked call notifyDataSetChanged;
 * setCheckMode does not, so the caller must refresh after switching modes.
 */
package com.garvilia.jb4_mobile;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CheckableListAdapter extends ArrayAdapter {
  Context context;
  List<String> items;
  LayoutInflater inflater;
  /**
   * Row index to highlight; -1 matches no position, so no row is coloured.
   */
  long lastPosition = -1;
  
  private boolean checkMode = false;
  private SparseBooleanArray checkedItems = new SparseBooleanArray();
  
  @Override
  public void remove(Object obj){
    // Removal goes through removeItem, which removes from the items list this adapter reads labels
    // from and then refreshes.
    removeItem((String)obj);
  }
  
  public CheckableListAdapter(Context context, int resourceId, List items) {
    super(context, resourceId, items);

    this.context = context;
    this.items = items;
    this.inflater = LayoutInflater.from(context);
  }

  public void setCheckMode(boolean checkMode){
    this.checkMode = checkMode;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    View theView = convertView;

    if (convertView == null) {
      holder = new ViewHolder();

      theView = inflater.inflate(R.layout.listview_item, null);
      holder.label = (TextView) theView.findViewById(R.id.csv_title);
      holder.checkIcon = (ImageView) theView.findViewById(R.id.select_check);
      theView.setTag(holder);
    } 
    else {
      // A recycled row already carries the holder set as its tag when it was first inflated, so
      // the lookups are skipped.
      holder = (ViewHolder) theView.getTag();
    }

    holder.label.setText(items.get(position));
    
    if(checkMode){
      // Positions never put, or deleted on uncheck, read as false.
      if(checkedItems.get(position)){
        holder.checkIcon.setImageResource(R.drawable.check);
      }
      else{
        holder.checkIcon.setImageResource(R.drawable.uncheck);
      }
      
      holder.checkIcon.setVisibility(View.VISIBLE);
    }
    else {
      // INVISIBLE keeps the icon's space, so labels stay aligned when check mode is toggled.
      holder.checkIcon.setVisibility(View.INVISIBLE);
    }
    
    // Both branches set a colour because a recycled row keeps the background it had for its
    // previous position.
    if(position == lastPosition){
      theView.setBackgroundColor(Color.argb(255, 60, 137, 163));
    }
    else{
      theView.setBackgroundColor(Color.TRANSPARENT);
    }

    return theView;
  }

  public void clearSelection(){
    this.lastPosition = -1;
    this.notifyDataSetChanged();
  }
  
  public void removeItem(String item){
    items.remove(item);
    notifyDataSetChanged();
  }
  
  public void clearChecked(){
    this.checkedItems.clear();
    this.lastPosition = -1;
    this.notifyDataSetChanged();
  }

  public void uncheckItem(int position){
    this.setItemChecked(position, false);
  }
  
  public void toggleItem(int position){
    // A missing entry reads as false, so the first toggle of a position checks it.
    this.setItemChecked(position, !this.checkedItems.get(position) );
  }
  
  /**
   * Only true entries are stored and unchecking deletes the key, so getCheckedCount equals the
   * number of checked rows: check 2 and 5, then uncheck 2, and size() is 1. Either way the touched
   * position becomes the highlighted row.
   */
  public void setItemChecked(int position, boolean check){
    if(check){
      this.checkedItems.put(position, check);
    }
    else {
      this.checkedItems.delete(position);
    }
    
    this.lastPosition = position;
    this.notifyDataSetChanged();
  }
  
  public int getCheckedCount(){
    return this.checkedItems.size();
  }
  
  public SparseBooleanArray getCheckedItems(){
    // Returns the adapter's own array, so changes made by the caller alter the checked state
    // directly.
    return this.checkedItems;
  }
  
  private class ViewHolder {
    TextView label;
    ImageView checkIcon;
  }
}
