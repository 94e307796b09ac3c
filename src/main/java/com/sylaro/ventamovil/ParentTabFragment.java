package com.sylaro.ventamovil;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylaro.ventamovil.view.elements.InsideParentFragment;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Each tab hosts a stack of InsideParentFragment inside R.id.fragment_container. Subclasses choose
 * the first fragment and how to move forward and back.
 */
public abstract class ParentTabFragment extends Fragment {
	/**
	 * Bundle key under which goToTab(int, Serializable) puts its payload in the tab's tag.
	 */
	public final static String msgTabsArgument = "msgTabsArgument";
	
	protected InsideParentFragment currentFragment;
	protected String nl = System.getProperty("line.separator");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState,R.layout.basic_stacked_fragment);		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    Log.i("ParentTab", "onActivityCreated " + getClass().getSimpleName());
	    // The container is looked up in the activity's views. If it is missing, no first fragment
	    // is loaded and currentFragment stays null.
	    if (getActivity().findViewById(R.id.fragment_container) != null) {
	        // On restore the FragmentManager brings back the previous child. Replacing it again
	        // would reset the stack, so currentFragment stays null here.
	        if (savedInstanceState != null) {
	            //Si Restoring then don't do anything;
	            Log.w("TabCompras", "savedInstanceState != null");
	        }else{        	
	        	
                currentFragment = getFirstFragment();
                // The tab's own arguments are passed unchanged to the first fragment. They must be
                // set before the transaction commits.
                currentFragment.setArguments(getArguments());
                
	            //Add the fragment to the 'fragment_container' FrameLayout
	            getFragmentManager().beginTransaction().replace(R.id.fragment_container, currentFragment, currentFragment.getClass().getSimpleName()).commit();
	        }
	    }
	}
	
	/** Get the {@link InsideParentFragment} to load as first tab view*/
	public abstract InsideParentFragment getFirstFragment();
	/** Sets the tab transicion to the next one*/
	public void siguiente(InsideParentFragment origen){
		siguiente(origen, MultipleActionType.VOID);
	}
	
	public enum MultipleActionType{INICIA,REGISTRA,NOINICIA,MODIFICA, VOID, ELIMINA, REPASSWORD}
	
	/** Sets the tab transicion to the next one, may need to specify the {@link MultipleActionType}*/
	public abstract void siguiente(InsideParentFragment origen, MultipleActionType mactType);
	
	/** Sets the tab transicion to the previous one*/
	public abstract void goBack();
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int resid) {
		Log.i("VentaMovil", "onCreateView " + getClass().getName());
		return inflater.inflate(resid, container, false);
	}
	
	/**
	 * Shows a popup message with an OK button that does not do anything
	 * @param msg Text to show
	 */	
	public AlertDialog showMessage(String msg) {
		return showTitledMessage(msg, null);
	}
	
	/**
	 * Shows a popup message with handler on OK button
	 * @param msg Text to show
	 * @param handler OK button handler
	 */
	 public AlertDialog showMessage(String msg, DialogInterface.OnClickListener handler) {
		 AlertDialog res=null;
		 // Returns null when detached, so callers must check for null. The cast requires the host
		 // to be a ParentActivity.
		 if(getActivity()!=null)res = ((ParentActivity)getActivity()).showTitledMessage(msg, null, handler);
		 else Log.e("VentaMovil" ,"ParentTabFragment "+getClass().getSimpleName()+" ERROR SIN ACTIVITY");
		 
		 return res;
	}
	       
	/**
	 * Shows a popup titled message with an OK button that does not do anything
	 * @param msg Text to show
	 * @param title Title of the popup
	 */
	 public AlertDialog showTitledMessage(String msg, String title) {
		 AlertDialog res=null;
		 if(getActivity()!=null)res = ((ParentActivity)getActivity()).showTitledMessage(msg,title);
		 else Log.e("VentaMovil" ,"ParentTabFragment "+getClass().getSimpleName()+" ERROR SIN ACTIVITY");
		 
		 return res;
	}
	 
	    /**
		 * Shows a popup message asking for Yes/No like confirmations
		 * @param msg Text to show
		 * @param title Title of the popup
		 * @param handlerYes Click handler on Yes button
		 * @param handlerNo Click handler on No button
		 */    
	 public AlertDialog showYesNoMessage(String msg, String title, DialogInterface.OnClickListener handlerYes, DialogInterface.OnClickListener handlerNo) {
		 AlertDialog res=null;
		 if(getActivity()!=null) res = ((ParentActivity)getActivity()).showYesNoMessage(msg, title, handlerYes, handlerNo);
		 else Log.e("VentaMovil" ,"ParentTabFragment "+getClass().getSimpleName()+" ERROR SIN ACTIVITY");

		 return res;
	}

	public void goToTab(int ntab){
		// This requires an attached activity with an action bar, because nothing here checks for
		// null.
		getActivity().getActionBar().setSelectedNavigationItem(ntab);
	}
	
	protected void goToTab(int ntab, Serializable s){
		Bundle b = new Bundle();
		b.putSerializable(msgTabsArgument, s);
		// The tag is set before selecting the tab, so tab listeners fired by the selection can
		// already read the payload.
		ActionBar.Tab t = getActivity().getActionBar().getTabAt(ntab);
		t.setTag(b);
		getActivity().getActionBar().setSelectedNavigationItem(ntab);		
	}

    public void setLastUpdate(Calendar date) {
    	((TabsActivity)getActivity()).setLastUpdate(date);
	}
    
    public Calendar getLastUpdate() {
    	// Stays null when the fragment is detached.
    	Calendar res = null;
    	if(getActivity()!=null){
    		res = ((TabsActivity)getActivity()).getLastUpdate();
    	}
    	return res;
	}
}
