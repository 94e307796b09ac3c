/*
 * FragmentActivity counterpart of ParentActivity with the same dialog helpers and hideActionBar.
 * Neither onCreate here calls hideActionBar, so subclasses that want the title hidden must call it
 * themselves.
 */
package com.sylaro.splashview;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

public class ParentFragmentActivity extends FragmentActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void hideActionBar(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            try{
                // Exceptions are logged and ignored, so a missing action bar does not fail the
                // caller.
                if (getActionBar()!=null) getActionBar().setDisplayShowTitleEnabled(false);
            }catch(Exception e){
                Log.e("ParentActivity", "No existe action bar");
            }
        }
    }

    /**
     * Overload that subclasses call explicitly; it sets the content view but leaves the action bar
     * as it is.
     */
    public void onCreate(Bundle savedInstanceState, int layout) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
    }

    protected AlertDialog showMessage(String message){
        return showTitledMessage(message,null);
    }

    protected AlertDialog showTitledMessage(String message, String title){
        return showTitledMessage(message,title, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The default listener just closes the dialog.
                dialog.cancel();
            }
        });

    }

    protected AlertDialog showTitledMessage(String message, String title, DialogInterface.OnClickListener listener){
        AlertDialog alert=null;
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        if(title!=null)builder.setTitle(title);
        builder.setMessage(message)
                .setPositiveButton("Ok", listener);

        alert = builder.create();
        if (alert!=null){
            try{
                // Exceptions from show() are only logged, and the dialog is returned either way.
                alert.show();
            }catch (Exception e){
                Log.i("AndroidUtils", "ParentActivity.showTitledMessage() error: "+e.getMessage());
            }
        }
        return alert;
    }

    protected AlertDialog showMessage(String message, DialogInterface.OnClickListener listener){
        return showTitledMessage(message,null, listener);
    }

    public AlertDialog showYesNoMessage(String message,String title, DialogInterface.OnClickListener listenerSi, DialogInterface.OnClickListener listenerNo) {


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(title!=null)builder.setTitle(title);
        builder.setMessage(message)
                .setPositiveButton("Sí", listenerSi)
                .setNegativeButton("No", listenerNo);

        AlertDialog alert = builder.create();
        // show() is not wrapped here, so a failure reaches the caller; a null listener still gives
        // a button that closes the dialog.
        alert.show();
        return alert;

    }
}
