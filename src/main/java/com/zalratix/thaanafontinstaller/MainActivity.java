/*
 * Replaces the system fallback font with a copy bundled in the app's assets, using root access
 * through RootTools, and can restore it from a backup kept on external storage. On start and on
 * refresh, a background thread checks for root; on the UI thread it then enables the install
 * button and checks for the backup, which enables or disables restore. Install runs an AsyncTask
 * that first makes a backup if none exists, writes the asset to the cache directory, then copies
 * it into /system/fonts. A successful install or restore ends in a dialog offering a reboot.
 */
package com.zalratix.thaanafontinstaller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.stericson.RootTools.RootTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
			
		// Both buttons stay disabled until the root check finishes, so nothing can be installed or
		// restored while it runs.
		checkRoot();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	public void onInstall(View view) {
		// A new task is built on each click, since an AsyncTask instance can only be executed
		// once.
		final class ProgressTask extends AsyncTask<String, String, Boolean> {

            private ProgressDialog dialog;
            private String tempFile;
            private String fontName;
            
            /**
             * Carries the outcome from doInBackground to onPostExecute, which reads this field to
             * choose the toast.
             */
            private Boolean isSuccess;
            private boolean backedUp;
            
            public ProgressTask(Activity activity) {
                dialog = new ProgressDialog(activity);    
                // Staging path in the app cache; copyStream writes the asset here before the root
                // copy moves it into /system/fonts.
                tempFile=activity.getCacheDir().getAbsolutePath()+"/temp.ttf";
                fontName="DroidSansFallback.ttf";
            }

            @Override
            protected void onPreExecute() {
                this.dialog.setMessage("Installing");
                this.dialog.show();
                publishProgress("checking backup...");
                // onPreExecute runs on the UI thread, so this check and any createBackup call
                // finish before doInBackground starts. backedUp records whether a backup exists at
                // the shared backup path afterwards.
                boolean exist=RootTools.exists(Environment.getExternalStorageDirectory()+"/"+fontName+".backup");
                if(!exist){
                	publishProgress("creating backup...");
                	exist=createBackup();
                }
                backedUp=exist;
            }

			@Override
            protected void onPostExecute(final Boolean success) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (isSuccess) {
                   showToast("Install successful");
                   promptandreboot();
                } else {
                    showToast("Install failed");
                }
            }

			@Override
            protected void onProgressUpdate(String... progress) {
                dialog.setMessage(progress[0]);
            }

			@Override
			protected Boolean doInBackground(String... params) {
				try {
					// Refuses to overwrite the system font when no backup exists, so there is
					// always a copy for restore to put back.
					if (!backedUp) throw new IOException("No backup of "+fontName);
					publishProgress("copying files...");
					copyStream(fontName, tempFile);
					boolean copied=RootTools.copyFile(tempFile, "/system/fonts/"+fontName, true, false);
					publishProgress("cleanup...");
					// The temp file is deleted whether or not the system copy succeeded, but an
					// exception thrown before this line leaves it in the cache.
					new File(tempFile).delete();
					isSuccess=copied;
				} catch (Exception e) {
					e.printStackTrace();
					isSuccess=false;
				}
				return null;
			}
        }

		ProgressTask install = new ProgressTask(MainActivity.this);
		install.execute();
		
			
	}
	
	public void onRefresh(View view){
		// checkRoot disables restore again first, and it reruns checkBackup only if root is found.
		checkBackup();
		checkRoot();
	}
	
	public void onRestore(View view) {
		if (checkBackup()){
			try {
				// A false return is turned into an exception, so both failure paths end in the
				// same toast.
				if (!RootTools.copyFile(Environment.getExternalStorageDirectory()+"/DroidSansFallback.ttf.backup", "/system/fonts/DroidSansFallback.ttf", true, true)) throw new IOException("Restore copy failed");
				showToast("Fonts Restored Successfully");
				promptandreboot();
			} catch (Exception e) {
				showToast("Restore Failed!");
			}
		}
	}

	
	public void onAbout(View view){
		Intent about =new Intent(this,AboutActivity.class);
		startActivity(about);
		
	}
	
	private void showToast(String stoast){
		Toast toast = Toast.makeText(getApplicationContext(), stoast, Toast.LENGTH_SHORT);
		toast.show();
	}

	private void checkRoot(){
		final TextView rootlbl=findViewById(R.id.textView2);
		setInstallButtonState(false);
		setRestoreButtonState(false);
		rootlbl.setText("checking...");
		
		// Root is polled off the UI thread. It waits 2 seconds before the first try and 2 more
		// before a single retry, so the label can take about 4 seconds to update. An interrupt
		// leaves rooted false.
		new Thread(new Runnable() {
			boolean rooted=false;
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
					rooted=RootTools.isAccessGiven();
					if (!rooted){
						Thread.sleep(2000);
						rooted=RootTools.isAccessGiven();
					}
				} catch (InterruptedException e) {
				}
				
				// View changes must happen on the UI thread, so the result is posted to the label.
				rootlbl.post(new Runnable() {
					@Override
					public void run() {
						if (rooted){
							rootlbl.setTextColor(Color.GREEN);
							rootlbl.setText("Device IS rooted");
							setInstallButtonState(true);
							checkBackup();
						}
						else{
							rootlbl.setTextColor(Color.RED);
							rootlbl.setText("Device NOT rooted");
							setInstallButtonState(false);
							setRestoreButtonState(false);
						}
					}
				});
			}
		}).start();
	}
	
	private void promptandreboot(){
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            // Reboots through root; choosing No only dismisses the dialog.
		            RootTools.restartAndroid();
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		        	showToast("Reboot cancelled.");
		        	dialog.dismiss();
		            break;
		        }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("This operation requires a reboot to complete. Reboot now?").setPositiveButton("Yes", dialogClickListener)
		    .setNegativeButton("No", dialogClickListener).show();
	}

	private boolean checkBackup(){
		final TextView backupstate=findViewById(R.id.textView1);
		backupstate.setText("checking...");
		// The result sets the label and the restore button, and it lets onRestore go ahead only
		// when a backup exists.
		final boolean exist=RootTools.exists(Environment.getExternalStorageDirectory()+"/DroidSansFallback.ttf.backup");
		if (exist) {
			setRestoreButtonState(true);
			backupstate.setText("Backup files found");
			backupstate.setTextColor(Color.GREEN);
		}else{
			setRestoreButtonState(false);
			backupstate.setText("No Backup found");
			backupstate.setTextColor(Color.RED);
		}
		return exist;
	}
	
	private boolean createBackup(){
		try {
			boolean copied=RootTools.copyFile("/system/fonts/DroidSansFallback.ttf", Environment.getExternalStorageDirectory()+"/DroidSansFallback.ttf.backup", false,true);
			// Success needs both the copy to report true and the file to be found afterwards;
			// checkBackup also refreshes the label and restore button.
			return checkBackup() && copied;
		} catch (Exception e) {
			// The label and restore button are refreshed even when the copy throws.
			checkBackup();
			return false;
		}
	}
	
	private void setInstallButtonState(final boolean state) {
		final Button installbtn = findViewById(R.id.button1);
		installbtn.setEnabled(state);
	}
	
	private void setRestoreButtonState(final boolean state) {
		final Button restorebtn = findViewById(R.id.button2);
		restorebtn.setEnabled(state);
	}
	
	/**
	 * Copies the named asset to a file in 2048-byte chunks until read returns no more bytes.
	 * try-with-resources closes both streams even when a read or write fails.
	 */
	private void copyStream(String assetFilename, String outFileName) throws IOException
    {
       try (InputStream myInput = getApplicationContext().getAssets().open(assetFilename);
            OutputStream myOutput = new FileOutputStream(outFileName)) {
          byte[] buffer = new byte[2048];
          int length;
          while ((length = myInput.read(buffer)) > 0) {                
             myOutput.write(buffer, 0, length);
          }
          myOutput.flush();
       }
    }
}
