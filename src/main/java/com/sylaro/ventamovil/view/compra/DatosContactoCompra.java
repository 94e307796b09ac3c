/*
 * Contact-data step of the purchase flow, built on DatosContacto. loadArguments keeps the incoming
 * bundle in previousInfo. restoreState hides the user-account block and, when LogedUser reports a
 * session, fills the form from that user and locks the user and password fields. getSiguiente
 * hands out a Siguiente functor that moves parentTab to the next step only after isOK accepts the
 * form.
 */
package com.sylaro.ventamovil.view.compra;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.model.User;
import com.sylaro.ventamovil.view.elements.DatosContacto;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;

public class DatosContactoCompra extends DatosContacto {
	
	LinearLayout datosLinearLayout;

    //LOAD ARGUMENTS
    //----------------------------------------------------------------------------------------------------------------------------
	@Override
	public void loadArguments(Bundle args){
        // A null bundle leaves previousInfo untouched, so a bundle stored by an earlier call
        // survives.
        if (args!=null){
            previousInfo=args;
            try{
                // The lookup is only for logging, and the bundle is already stored above, so any
                // exception here is just logged.
                Log.i("VentaMovil", "datos "+args.getString("msgOrigenName"));
            }
            catch (Exception e){
                Log.e("VentaMovil", "Mi fallo " + e.getMessage());
            }
        }

	}

    //RESTORESTATE
    //----------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void restoreState(){
        //Ocultamos el layout de cuenta usuario
        try{
            // Guarded because findViewById returns null when the layout lacks this block; the
            // catch logs the error and the rest of restoreState still runs.
            createdView.findViewById(R.id.datosLinearLayoutCuentaUsuario).setVisibility(View.GONE);
        }
        catch (Exception e){
            Log.e("NuevoRegistro", "Error quitando layout cuenta "+e.getMessage());
        }
        //Acciones al usuario logueado
        if (LogedUser.isLogedIn()){
            // From here on every findViewById is unguarded, so whenever a user is logged in the
            // layout must contain all these field ids.
            User u=LogedUser.getUser();
            //Ocultamos el password
            createdView.findViewById(R.id.editTextPassRegistro).setVisibility(View.GONE);
            //Modificamos campos con los datos validos
            ((EditText)createdView.findViewById(R.id.editTextUserRegistro)).setText(u.USER);
            // Both fields are disabled so the logged-in identity cannot be edited; the password
            // field is also hidden above.
            createdView.findViewById(R.id.editTextUserRegistro).setEnabled(false);
            createdView.findViewById(R.id.editTextPassRegistro).setEnabled(false);
            
            ((EditText)createdView.findViewById(R.id.editTextName)).setText(u.getName());
            ((EditText)createdView.findViewById(R.id.editTextApe1)).setText(u.AP1);
            ((EditText)createdView.findViewById(R.id.editTextApe2)).setText(u.AP2);
            ((EditText)createdView.findViewById(R.id.editTextDni)).setText(u.DNI);
            ((EditText)createdView.findViewById(R.id.editTextTelefono)).setText(u.TEL);
            Log.i("VentaMovil","Email del usuario logueado : "+u.EMA);
            ((EditText)createdView.findViewById(R.id.editTextMail)).setText(u.EMA);
            ((EditText)createdView.findViewById(R.id.editTextMailRepe)).setText(u.EMA);
            createdView.buildDrawingCache();
            createdView.destroyDrawingCache();
        }
    }

    //SIGUIENTE
    //----------------------------------------------------------------------------------------------------------------------------
    @Override
    protected InsideParentFragment.Functor getSiguiente(){return new Siguiente();}

    //Funciones
    class Siguiente extends InsideParentFragment.Functor{
        @Override
        public void execute(){
            // The flow advances only when isOK returns true; otherwise nothing happens and the
            // user stays on this step.
            boolean isok=isOK();
            Log.i("DatosContactoCompra", "EL ok... "+String.valueOf(isok));
            if(isok){
                parentTab.siguiente(DatosContactoCompra.this);
            }
        }
    }


}
