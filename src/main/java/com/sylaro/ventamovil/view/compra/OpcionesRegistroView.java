/*
 * Fragment offering three choices before the purchase: log in, register, or continue without a
 * session. The constructor binds each button id to a functor that calls parentTab.siguiente with
 * INICIA, REGISTRA or NOINICIA. Arguments are stored in previousInfo and passed on unchanged by
 * getDataBundle. isOK always returns true because there is no input to check.
 */
package com.sylaro.ventamovil.view.compra;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylaro.ventamovil.ParentTabFragment;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;

public class OpcionesRegistroView extends InsideParentFragment {

    public OpcionesRegistroView() {
    	// Entries are keyed by button resource id; each functor keeps no state of its own and
    	// reads parentTab only when it runs.
    	idFunciones.put(R.id.buttonRegistroInicia, new IniciarSesion());
    	idFunciones.put(R.id.buttonRegistroRegistrar, new Registrar());
    	idFunciones.put(R.id.buttonRegistroNoIniciar, new NoIniciarSesion());
	}

	@Override
    public  View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	createdView = super.onCreateView(inflater, container, savedInstanceState, R.layout.opciones_registro);
    	loadArguments(getArguments());
        
    	return createdView;
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// Calls loadArguments a second time with previousInfo; a non-null bundle is simply stored
    	// again, and null is ignored.
    	loadArguments(previousInfo);
	}

	@Override
    public Bundle getDataBundle() {
		// Returns whatever loadArguments last stored, or the earlier previousInfo if no bundle
		// came in.
		return previousInfo;
	}

    @Override
    public boolean isOK(){
        Log.i("VentaMovil", "Claro que el registro está ok, no hay nada que el usuario pueda romper.");
        return true;
    }

	@Override
	protected void restoreState() {
		
	}

	@Override
	public void loadArguments(Bundle args) {
		if(args!=null){
			previousInfo = args;
    		try{
   				Log.i("VentaMovil", "registro "+args.getString("msgOrigenName"));
   			}
   			catch (Exception e){
   				Log.e("VentaMovil", "Mi fallo " + e.getMessage());
   			}
			
		}
		
	}

	//Funciones
	class IniciarSesion extends InsideParentFragment.Functor{
		@Override
		public void execute(){
			Log.i("Registro","Iniciar Sesión.");
			parentTab.siguiente(OpcionesRegistroView.this, ParentTabFragment.MultipleActionType.INICIA);
		}
	}
	class Registrar extends InsideParentFragment.Functor{
		@Override
		public void execute(){
			Log.i("Registro","registrar");
			parentTab.siguiente(OpcionesRegistroView.this, ParentTabFragment.MultipleActionType.REGISTRA);
		}
	}
	class NoIniciarSesion extends InsideParentFragment.Functor{
		@Override
		public void execute(){
			Log.i("Registro","Continuar sin sesión");
			parentTab.siguiente(OpcionesRegistroView.this, ParentTabFragment.MultipleActionType.NOINICIA);
		}
	}

}
