/*
 * Runs the app from its launcher activity for a few seconds without assertions, then prints the
 * class of each activity on the stack and the two labels on every card of the main screen.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start (README): launches it as Android would, runs it a few seconds and prints what the screen shows. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		host.launch();
		// The seconds property defaults to 8, so 8000 ms, which is 160 host steps of about 50 ms
		// each.
		host.run(Long.getLong("seconds", 8) * 1000);
		for (AppHost.Entry e : host.stack) System.out.println("screen: " + e.ctrl.get().getClass().getSimpleName());
		Activity main = host.find(NewMultiViewActivity.class);
		// Each child is one camera card; its btn_right and btn_left texts are printed side by
		// side.
		LinearLayout cards = main.findViewById(R.id.cam_list_ll);
		for (int i = 0; i < cards.getChildCount(); i++) {
			View card = cards.getChildAt(i);
			System.out.println("card: " + ((TextView) card.findViewById(R.id.btn_right)).getText()
					+ " | " + ((TextView) card.findViewById(R.id.btn_left)).getText());
		}
		host.close();
	}
}
