/*
 * Shows an information screen with a homepage button, a support button and a version label. One
 * shared click listener tells the two buttons apart by view id and starts an ACTION_VIEW intent: a
 * web page for the homepage button, a mailto address for the support button. If no app can handle
 * the intent, startActivity throws ActivityNotFoundException and a short toast is shown instead.
 * The label shows this package's versionName.
 */
package de.garlevan.mbplayer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class InformationActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_layout);
		setTitle(R.string.information);
		Button homepageButton = (Button) findViewById(R.id.buttonHomepage);
		Button supportButton = (Button) findViewById(R.id.buttonSupport);
		TextView version = (TextView) findViewById(R.id.txtversion);
		
		View.OnClickListener listener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent;
				String errorMsg = "";
				// A view id that matches neither button falls through the switch and does nothing.
				switch(v.getId()){
				case R.id.buttonHomepage:
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.player.example"));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e){
						errorMsg = "Es steht keine Browser-Anwendung zur Verfügung";
						Toast.makeText(InformationActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.buttonSupport:
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:support@player.example"));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e){
						errorMsg = "Es steht keine Mail-Anwendung zur Verfügung";
						Toast.makeText(InformationActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		};
		
		// Kept when getPackageInfo throws NameNotFoundException, so the label then reads "Version
		// 1.0".
		String strVersion = "1.0";
		try{
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(),0);
			strVersion = pInfo.versionName;
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		
		homepageButton.setOnClickListener(listener);
		supportButton.setOnClickListener(listener);
		version.setText("Version "+strVersion);
	}
}
