/*
 * Base fragment for screens placed inside a ParentTabFragment. Subclasses register button actions
 * in idFunciones and inflate their layout through the four-argument onCreateView. Then
 * onActivityCreated gives each registered id the shared click listener before calling
 * restoreState. Incoming arguments are kept in previousInfo. setEnabledId, getField and
 * addListeners log failures instead of throwing them.
 */
package com.sylaro.ventamovil.view.elements;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylaro.ventamovil.ParentTabFragment;
import com.sylaro.ventamovil.server.ServerParentController;

public abstract class InsideParentFragment extends Fragment {
	/**
	 * Argumentos de entrada del fragment.
	 */
	protected Bundle previousInfo;
	
	public static final String msgIdLayoutMensajeActivity="msgIdLayoutMensajeActivity";
	
	/**
	 * Maps view ids to the Functor to run when that view is clicked, as DatosContacto's
	 * constructor does. It is read by addListeners and onClickListener.
	 */
	protected SparseArray<Functor> idFunciones;
	protected ViewGroup container;
	
	protected ServerParentController server;
	
	protected View createdView;
	
	protected ParentTabFragment parentTab;
	
	public void setParent(ParentTabFragment tab) {
		parentTab = tab;
	}

	public InsideParentFragment() {
		Log.i("VentaMovil", "constructor " + getClass().getSimpleName());
		idFunciones = new SparseArray<Functor>();
		
		
		// Each fragment instance creates its own ServerParentController.
		server = new ServerParentController();
		Log.i("VentaMovil", "server creado");

	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i("VentaMovil", "onCreate "+getClass().getSimpleName());
	}

	protected abstract void restoreState(); 
	
	public abstract void loadArguments(Bundle args);
	
	public abstract Bundle getDataBundle();
	public abstract boolean isOK();
	
	
	public void setValueToId(String value, int id) {
		((TextView)getActivity().findViewById(id)).setText(value);
	}
	
	public void setVisibilityToId(int vis, int id) {
		getActivity().findViewById(id).setVisibility(vis);
	}
	
	
	@Override
	public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
	
	/**
	 * Shared inflation step. It inflates the layout without attaching it to container, keeps
	 * container for addListeners, sets 10 px of left and right padding, and copies non-null
	 * arguments into previousInfo.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int id) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		Log.i("VentaMovil", "onCreateVIEW " + getClass()
				.getSimpleName());
		
		ViewGroup view = (ViewGroup) inflater.inflate(id, container, false);
		
		this.container = container;
		
		view.setPadding(10, view.getPaddingTop(),10, view.getPaddingBottom());
		
		Bundle args = getArguments();
		if (args != null)
			previousInfo = args;
		
		return view;
}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Log.i("VentaMovil", "onACtivityCreated " + getClass()
				.getSimpleName());
		
		// container is the parent given to onCreateView. By now the fragment's view is attached to
		// it, so the registered ids can be found there.
		addListeners(container);
		restoreState();
	}
	
	
	/**
	 * An inner, non-static class, so each Functor is tied to its fragment instance and can call
	 * that fragment's methods, as showLOPD does with startActivity.
	 */
	public abstract class Functor {
		public Functor() {

		}
		public abstract void execute();
	}
	
	protected View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Dispatches by the clicked view's id; an id with no Functor is only logged.
			if (idFunciones.get(v.getId()) != null)
				idFunciones.get(v.getId()).execute();
			else
				Log.i("VentaMovil", "NO HAY OBJETO "+v.getId());
		}
	};

	protected void makeConsulta(String[] parametrosRequest, Handler handler) {
		try{
			
			server.downloadParameters(parametrosRequest, handler);
			Log.i("VentaMovil", "parametros consultados");
		}catch (Exception e) {
			if (e != null)
				Log.e("VentaMovil", "Exception " + e + ": " + e.getMessage());
			else
				Log.e("VentaMovil", "Exception " + e + ": EXCEPTION NULA NO HAY MESSAGE");
		}
	}
	
	public void setEnabledId(int id, boolean enabled) {
		try {
			// getActivity() is null when the fragment is not attached, and findViewById returns
			// null for an unknown id. Both cases end in a NullPointerException that is logged
			// here.
			getActivity().findViewById(id).setEnabled(enabled);
		} catch (IllegalStateException e) {
			Log.w("InsideParentFragment", "No existe el elemento "+id+ " - "+e.getMessage());
		}
		catch (NullPointerException e) {
			Log.w("InsideParentFragment", "No existe el elemento "+id+ " - "+e.getMessage());
		}
		
		
	}
	
	public void addListeners(ViewGroup container){
		
		try{
			if (idFunciones == null)
				Log.w("InsideParentFragment", ""+getClass().getSimpleName()+" idFunciones null");
			if (container == null)
				Log.w("InsideParentFragment", ""+getClass().getSimpleName()+" container null");
			if (onClickListener == null)
				Log.w("InsideParentFragment", ""+getClass().getSimpleName()+" oncliclistener null");
			
			// A missing view throws inside this loop. The catch below logs it, and the ids after
			// it in the array get no listener.
			for (int i=0; i<idFunciones.size(); i++) {
				int id = idFunciones.keyAt(i);
				if (container.findViewById(id) == null)
					Log.w("InsideParentFragment", ""+getClass().getSimpleName()+" find(id) null "+id);
	  		    container.findViewById(id).setOnClickListener(onClickListener);
	  		}
		}
		catch (NullPointerException e) {
			Log.w("InsideParentFragment", ""+getClass().getSimpleName()+" - Todavía no creado "+e.getMessage());
		}
	}
	
	public String getField(int id) {
		String r;
		
		try{
			r = ((TextView)getActivity().findViewById(id)).getText().toString();
		}catch (Exception e) {
			Log.e("VentaMovil", "Error obteniendo "+id+" - "+e.getMessage());
			r = "";
			
		}
		
		return r;
	}
}
