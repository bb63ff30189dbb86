/*
 * Shows the my stations pane on its own screen with three rows. The layout resource and nav option
 * come from the getLayoutRes and getNavOption overrides. Every touch is fed to a drag-and-drop
 * helper on the drag surface, and then dispatched normally. Pane setup is skipped when the
 * activity is already finishing after super.onCreate, which leaves the helper null so touches skip
 * it.
 */
package com.bralevio.rc;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.bralevio.rc.NavigationBar.NavOption;
import com.bralevio.rc.utils.ItemDraggerDropper;

public class MyStationsActivity extends PhoneActivity implements Pane.PaneListener {
	private MyStationsPane _myStationsPane;
    private ItemDraggerDropper _draggerDropper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!isFinishing()) {
			_myStationsPane = (MyStationsPane)getSupportFragmentManager().findFragmentById(R.id.main_my_stations);		
			_myStationsPane.rowsCount = 3;
			_myStationsPane.listener = this;
            _draggerDropper = new ItemDraggerDropper((ViewGroup)findViewById(R.id.drag_surface));
            _myStationsPane.setDraggerDropper(_draggerDropper);
		}
	}
	
	@Override
	protected int getLayoutRes() {
		return R.layout.my_stations_activity;
	}

	@Override
	protected NavOption getNavOption() {
		return NavOption.MY_STATIONS;
	}
	
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (_draggerDropper != null) {
            _draggerDropper.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
