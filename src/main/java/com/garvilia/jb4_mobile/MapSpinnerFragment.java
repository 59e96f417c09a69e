/*
 * Lets the user choose a map from a spinner and save it. Save sends the spinner's selected
 * position as the map byte on the task queue thread and then switches the pager to page 3; cancel
 * switches there straight away. setSpinnerSelection lets code on any thread set the spinner by
 * posting to the UI thread.
 */
package com.garvilia.jb4_mobile;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;

public class MapSpinnerFragment extends android.support.v4.app.Fragment {
  public NoDefaultSpinner spinner;
  public ImageButton saveButton;
  public ImageButton cancelButton;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved)
  {
    super.onCreateView(inflater, container, saved);
    // Repoints the pager adapter at this instance if it holds another, so that setSpinnerSelection
    // calls through the adapter reach the spinner shown on screen.
    if (this != DWMainActivity.instance.pagerAdapter.mapSpinnerFragment)
    {
      Log.d(DWMainActivity.activityTag,"WTF mate? MAF is wrong");
      DWMainActivity.instance.pagerAdapter.mapSpinnerFragment = this;
    }
    
    View v = inflater.inflate(R.layout.fragment_map, container, false);
    spinner = (NoDefaultSpinner) v.findViewById(R.id.map_spinner);
    saveButton = (ImageButton) v.findViewById(R.id.map_save);
    cancelButton = (ImageButton) v.findViewById(R.id.map_cancel);
    
    saveButton = (ImageButton) v.findViewById(R.id.map_save);
    saveButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { 
        // When not connected the tap does nothing: no progress, no message.
        if(!DWMainActivity.instance.engine.isConnected()){
          return;
        }
        
        DWMainActivity.instance.showProgress("Saving map");
            
        TaskQueueThread.getInstance().enqueue(new Runnable() {
          public void run() {
            // The position is read when the queued task runs, not at the moment of the tap, and is
            // cast to a byte for the mode command.
            DWMainActivity.instance.sendModeCommand((byte)spinner.getSelectedItemPosition());
            
            MessageBanner.getInstance().showMessage("Saved map selection");
            MessageBanner.getInstance().showBanner(false);
            
            DWMainActivity.instance.hideProgress();
            // Page 3 is the same target the cancel button uses; the switch is posted to the UI
            // thread because it changes views.
            DWMainActivity.instance.runOnUiThread(() -> DWMainActivity.instance.pager.setCurrentItem(3, false));
          }
        }, "saveMap");
      }
    });
    
    cancelButton = (ImageButton) v.findViewById(R.id.map_cancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { DWMainActivity.instance.pager.setCurrentItem(3, false);}
    });
    
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
        
      }

      @Override
      public void onNothingSelected(AdapterView<?> parentView) {
        
      }
    });

    return v;
  }

  public void setSpinnerSelection(final int position){
    DWMainActivity.instance.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Skips the call if the view has not been created yet (spinner null) or the position is at
        // or past the adapter's item count; setSelection with false does not animate.
        if(MapSpinnerFragment.this.spinner != null && position < MapSpinnerFragment.this.spinner.getAdapter().getCount() )
          MapSpinnerFragment.this.spinner.setSelection(position, false);
      }
    });
  }
}
