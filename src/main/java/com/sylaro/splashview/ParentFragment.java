/*
 * Base fragment with helpers tied to its host activity. They inflate a given layout, show an "Ok"
 * dialog or a "Sí"/"No" dialog, select an action bar navigation item, and disable then re-enable
 * views by id around a request. The dialog and tab helpers act only when getActivity() is non-null
 * and not finishing. The enable helpers need only a non-null activity, so calls made while the
 * fragment is detached do nothing.
 */
package com.sylaro.splashview;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class ParentFragment extends Fragment {


    protected ProgressBar mprogressBar;

    protected String nl = System.getProperty("line.separator");
    public static final String TAG = "AndroidUtils";

    /**
     * Returns getActivity(), which is null while the fragment is not attached.
     */
    public Activity getSherlockActivity() {
        return getActivity();
    }

    /**
     * Needs an attached activity; goToTab checks that before calling it.
     */
    public ActionBar getSupportActionBar() {
        return getActivity().getActionBar();
    }


    /**
     * Overload that subclasses call from their own onCreateView. With attachToRoot false, the
     * container only supplies layout parameters and the fragment system adds the view.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState, int layout) {
        Log.i(TAG, "onCreateView " + this.getClass().getName());
        return inflater.inflate(layout, container, false);
    }

    public AlertDialog showMessage(String message) {
        AlertDialog mInfoAlert = null;
        // Returns null when there is no activity or it is finishing, so callers must allow for
        // null.
        if (getSherlockActivity() != null && !getSherlockActivity().isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());

            builder.setMessage(message)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                   dialog.cancel();
                               }
                           }
                    );

            mInfoAlert = builder.create();
            mInfoAlert.show();

        }
        return mInfoAlert;
    }

    public AlertDialog showYesNoMessage(String message) {
        AlertDialog mInfoAlert = null;
        if (getSherlockActivity() != null && !getSherlockActivity().isFinishing()) {

            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getSherlockActivity());
            alertDialog.setMessage(message);
            // Both buttons only dismiss, and the choice is not passed back to the caller.
            alertDialog.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });
            alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });
            mInfoAlert = alertDialog.create();
            mInfoAlert.show();
        }
        return mInfoAlert;
    }

    protected void goToTab(int position) {
        // Selecting an item by position only applies when the action bar exists and the activity
        // is still live.
        if (getSherlockActivity() != null && !getSherlockActivity().isFinishing() && getSupportActionBar() != null) {
            getSupportActionBar().setSelectedNavigationItem(position);
        }
    }

    /**
     * Disables each view found by id anywhere in the activity's hierarchy and skips ids not found;
     * no ids means no change. Call onFinishRequest with the same ids to re-enable them.
     */
    public void onStartRequest(int... ids){
        if (getSherlockActivity() != null) {
            for (int id : ids) {
                if (getSherlockActivity().findViewById(id)!=null)getSherlockActivity().findViewById(id).setEnabled(false);
            }
        }
    }

    public void onFinishRequest(int... ids){
        if (getSherlockActivity() != null) {
            for (int id : ids) {
                if (getSherlockActivity().findViewById(id)!=null)getSherlockActivity().findViewById(id).setEnabled(true);
            }
        }
    }
}
