/*
 * Shows the first-run screen with three actions. The help button opens the help page in a browser
 * and closes this screen, and the jump-in button just closes it. The promo area opens a store
 * search and leaves this screen open.
 */
package ca.garbenia.simplyalarmholo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

public class FirstRunActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.first_run_activity);
		
		final Button buttonJumpIn, buttonHelp;
		RelativeLayout mbPromoLayout;
		
		buttonJumpIn = (Button) this.findViewById(R.id.b_jump_right_in);
		buttonHelp = (Button) this.findViewById(R.id.b_help_page);
		mbPromoLayout = (RelativeLayout) this.findViewById(R.id.mb_promo_layout);
		
		buttonHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
			      i.setData(Uri.parse(MConstants.HELP_URL));
			      startActivity(i);
			      // Finishing right after starting the viewer removes this screen, so coming back
			      // from the browser goes past it.
			      finish();
			}
		});
		
		buttonJumpIn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();	
			}
		});
		
		mbPromoLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Same search address as MConstants.MORE_APPS_URL, written out here instead of
				// referenced.
				final String url = "https://play.google.com/store/search?q=pub:Example Developer";
			    Intent i = new Intent(Intent.ACTION_VIEW);
			    i.setData(Uri.parse(url));
			    startActivity(i);
			}
		});
	}
}
