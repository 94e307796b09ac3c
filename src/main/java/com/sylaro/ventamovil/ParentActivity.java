package com.sylaro.ventamovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

/**
 * Base activity that hides the action bar title and offers dialog helpers. Fragments cast their
 * host to this type to show dialogs.
 */
public abstract class ParentActivity extends Activity {
	/**
	 * System line separator
	 */	
	protected String nl = System.getProperty("line.separator");
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// Failures from the action bar are only logged, so an activity without one still starts.
    	try{
	        if(getActionBar()!=null){
	        	getActionBar().setDisplayShowTitleEnabled(false);
	        }
        }catch(Exception e){
        	Log.e("ParentActivity", "No existe action bar");
        }
    }
    
	/**
	 * Wraps onCreate, sets the content view and hides title bar
	 * @param savedInstanceState <i>Activity</i>'s onCreate method argument 
	 * @param layout <i>Activity</i>'s view resource file
	 */	
    public void onCreate(Bundle savedInstanceState, int layout) {
        // This calls super.onCreate directly, not the one-argument onCreate, so a subclass
        // override of that method does not run here.
        super.onCreate(savedInstanceState);
        setContentView(layout);
    	try{
	        if(getActionBar()!=null){
	        	getActionBar().setDisplayShowTitleEnabled(false);
	        }
        }catch(Exception e){
        	Log.e("ParentActivity", "No existe action bar");
        }
    }
    
	
	/**
	 * Shows a popup message with an OK button that does not do anything
	 * @param msg Text to show
	 */	    
    protected AlertDialog showMessage(String msg) {
    	return showTitledMessage(msg, null);
    }
    
	/**
	 * Shows a popup titled message with an OK button that does not do anything
	 * @param msg Text to show
	 * @param title Title of the popup
	 */	
    protected AlertDialog showTitledMessage(String msg, String title) {
    	// The default OK handler only cancels the dialog.
    	return showTitledMessage(msg, title,new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                           }
                       });
	}
    
    /**
	 * Shows a popup message with handler on OK button
	 * @param msg Text to show
	 * @param handler OK button handler
	 */
    protected AlertDialog showMessage(String msg, DialogInterface.OnClickListener handler) {
    	return showTitledMessage(msg, null, handler);
    }
    
    /**
	 * Shows a popup titled message with handler on OK button
	 * @param msg Text to show
	 * @param title Title of the popup
	 * @param handler OK button handler
	 */
    protected AlertDialog showTitledMessage(String msg, String title, DialogInterface.OnClickListener handler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	    
		if(title!=null) builder.setTitle(title);
		
		// The OK label is literal text, not a resource. A null handler still leaves a button that
		// closes the dialog.
		builder.setMessage(msg).setPositiveButton("Ok", handler);
		AlertDialog alert = builder.create();
		if(alert!=null) {
		   // show() can fail if the window is no longer valid. The failure is only logged, and the
		   // dialog is returned even if it never appeared.
		   try{
			   alert.show();
		   }catch(Exception e){
			   Log.i("VentaMovil", "ParentActivity.showTitledMessage() error: " + e.getMessage());
		   }
		}
		return alert;
	}
    
    /**
	 * Shows a popup message asking for Yes/No like confirmations
	 * @param msg Text to show
	 * @param title Title of the popup
	 * @param handlerYes Click handler on Yes button
	 * @param handlerNo Click handler on No button
	 */    
    public AlertDialog showYesNoMessage(String msg, String title, DialogInterface.OnClickListener handlerYes, DialogInterface.OnClickListener handlerNo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(title!=null) builder.setTitle(title);

		// "Sí" is literal text while "No" comes from resources. Unlike showTitledMessage,
		// exceptions from show() reach the caller here.
		builder.setMessage(msg).setPositiveButton("S\u00ed", handlerYes).setNegativeButton(getResources().getString(R.string.no), handlerNo);
		AlertDialog alert = builder.create();
		alert.show();
		return alert;
    }

    
}
