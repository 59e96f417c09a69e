/*
 * Shows nine map buttons. Tapping one highlights it, sends that map index (0 to 8) through the
 * main activity on the task queue thread, and then returns to the settings or display page. Each
 * time the fragment becomes visible it re-highlights the button for the map the telemetry
 * currently reports. All work goes through the static DWMainActivity.instance, which must already
 * be set when these callbacks run.
 */
package com.garvilia.jb4_mobile;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;

public class MapPickerFragment extends android.support.v4.app.Fragment
{
  private Button mapButton1;
  private Button mapButton2;
  private Button mapButton3;
  private Button mapButton4;
  private Button mapButton5;
  private Button mapButton6;
  private Button mapButton7;
  private Button mapButton8;
  private Button mapButton9;
  private ImageButton mapCancelButton;
  
  /**
   * Guards setUserVisibleHint, which can run before onCreateView has assigned the buttons.
   */
  boolean viewCreated = false;
  
  int unselectedColor = Color.argb(255, 204, 204,204);
  int selectedColor  = Color.argb(255, 0, 255, 0);
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // If the pager adapter holds a different instance, it is repointed here so that code reaching
    // this fragment through the adapter gets the one that owns these views.
    if (this != DWMainActivity.instance.pagerAdapter.mapPickerFragment)
    {
      Log.d(DWMainActivity.activityTag,"WTF mate? MPF is wrong");
      DWMainActivity.instance.pagerAdapter.mapPickerFragment = this;
    }
    
    View v = inflater.inflate(R.layout.map_picker, container, false);

    mapButton1 = (Button)v.findViewById(R.id.map_button1);
    mapButton1 = (Button)v.findViewById(R.id.map_button1);
    // Button n sends map byte n - 1, so button 1 sends 0 and button 9 sends 8, matching the
    // telemetry cases in setUserVisibleHint.
    mapButton1.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) 
      {
        // Clearing all nine buttons first leaves exactly one green button.
        resetButtonColors();
        mapButton1.setBackgroundColor(selectedColor);

        saveMapSelection((byte)0);
      }
    });
    
    mapButton2 = (Button)v.findViewById(R.id.map_button2);
    mapButton2.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) 
      {
        resetButtonColors();
        mapButton2.setBackgroundColor(selectedColor);
        
        saveMapSelection((byte)1);
      }
    });
    
    mapButton3 = (Button)v.findViewById(R.id.map_button3);
    mapButton3.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) 
      {
        resetButtonColors();
        mapButton3.setBackgroundColor(selectedColor);
        
        saveMapSelection((byte)2);
      }
    });
    
    mapButton4 = (Button)v.findViewById(R.id.map_button4);
    mapButton4.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) 
      {
        resetButtonColors();
        mapButton4.setBackgroundColor(selectedColor);
        
        saveMapSelection((byte)3);
      }
    });
    
    mapButton5 = (Button)v.findViewById(R.id.map_button5);
    mapButton5.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) 
      {
        resetButtonColors();
        mapButton5.setBackgroundColor(selectedColor);
        
        saveMapSelection((byte)4);
      }
    });
    
    mapButton6 = (Button)v.findViewById(R.id.map_button6);
    mapButton6.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) 
      {
        resetButtonColors();
        mapButton6.setBackgroundColor(selectedColor);
        
        saveMapSelection((byte)5);
      }
    });
    
    mapButton7 = (Button)v.findViewById(R.id.map_button7);
    mapButton7.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) 
      {
        resetButtonColors();
        mapButton7.setBackgroundColor(selectedColor);
        
        saveMapSelection((byte)6);
      }
    });
    
    mapButton8 = (Button)v.findViewById(R.id.map_button8);
    mapButton8.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) 
      {
        resetButtonColors();
        mapButton8.setBackgroundColor(selectedColor);
        
        saveMapSelection((byte)7);
      }
    });
    
    mapButton9 = (Button)v.findViewById(R.id.map_button9);
    mapButton9.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) 
      {
        resetButtonColors();
        mapButton9.setBackgroundColor(selectedColor);
        
        saveMapSelection((byte)8);
      }
    });
    
    mapCancelButton = (ImageButton)v.findViewById(R.id.map2_cancel_button);
    mapCancelButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) 
      {
        // returnToSettings decides which page cancel goes back to; the same choice follows a
        // successful save.
        if(DWMainActivity.instance.returnToSettings)
          DWMainActivity.instance.showSettingsPage();
        else
          DWMainActivity.instance.showDisplayPage();
      }
    });

    viewCreated = true;
    
    return v;
  }
  
  /**
   * Requires a live connection; otherwise it only shows an error and sends nothing. The progress
   * indicator starts on the calling UI thread, while the send and banner run later on the task
   * queue thread.
   */
  private void saveMapSelection(final byte map)
  {
    // get us to the display activity if we ain't there already
    if(DWMainActivity.instance.engine.isConnected())
    {
      DWMainActivity.instance.showProgress("Saving map");
          
      TaskQueueThread.getInstance().enqueue(new Runnable() {
        public void run() {
          DWMainActivity.instance.sendModeCommand(map);

          MessageBanner.getInstance().showMessage("Saved map selection");
          MessageBanner.getInstance().showBanner(false);

          DWMainActivity.instance.hideProgress();
          
          // Page switching changes views, so it is posted back to the UI thread rather than run on
          // the queue thread.
          DWMainActivity.instance.runOnUiThread(new Runnable() {
            public void run()
            {
              if(DWMainActivity.instance.returnToSettings)
                DWMainActivity.instance.showSettingsPage();
              else
                DWMainActivity.instance.showDisplayPage(); 
            }
          });
        }
      }, "saveMap2");
    }
    else
      DWMainActivity.instance.showError("Not connected to JB4.");
  }
  
  /**
   * Touches every button field, so it throws if called before onCreateView has run.
   */
  public void resetButtonColors()
  {
    mapButton1.setBackgroundColor(unselectedColor);
    mapButton2.setBackgroundColor(unselectedColor);
    mapButton3.setBackgroundColor(unselectedColor);
    mapButton4.setBackgroundColor(unselectedColor);
    mapButton5.setBackgroundColor(unselectedColor);
    mapButton6.setBackgroundColor(unselectedColor);
    mapButton7.setBackgroundColor(unselectedColor);
    mapButton8.setBackgroundColor(unselectedColor);
    mapButton9.setBackgroundColor(unselectedColor);
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser)
  {
    super.setUserVisibleHint(isVisibleToUser);
    
    if (isVisibleToUser)
    {
      if(viewCreated)
      {
        // The highlight follows the map the device reports, not the last button tapped; a value
        // outside 0 to 8 leaves every button unselected.
        int currentMap = DWMainActivity.instance.engine.dataLogger.telemetry.map;
        
        resetButtonColors();

        switch(currentMap)
        {
          case 0:
            mapButton1.setBackgroundColor(selectedColor);
            break;
          case 1:
            mapButton2.setBackgroundColor(selectedColor);
            break;
          case 2:
            mapButton3.setBackgroundColor(selectedColor);
            break;
          case 3:
            mapButton4.setBackgroundColor(selectedColor);
            break;
          case 4:
            mapButton5.setBackgroundColor(selectedColor);
            break;
          case 5:
            mapButton6.setBackgroundColor(selectedColor);
            break;
          case 6:
            mapButton7.setBackgroundColor(selectedColor);
            break;
          case 7:
            mapButton8.setBackgroundColor(selectedColor);
            break;
          case 8:
            mapButton9.setBackgroundColor(selectedColor);
            break;
        }
      }
    }
    else
    {
      if(viewCreated)
      {   
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      }
    }
  }
}
