/*
 * Form used both to create an account and to edit the logged-in user's data, built on
 * DatosContacto. restoreState prefills it from LogedUser and locks the user name when a session
 * exists; otherwise it shows the blank password field for a new account. getDataBundle adds the
 * reformatted user name and hashed passwords to the base bundle. getUserToSend turns that bundle
 * into a User, and the Siguiente functor sends it as SETUSERDATA when isOK holds. handler then
 * reports the result, refreshes the stored user after an edit, and calls goBack.
 */
package com.sylaro.ventamovil.view.usuario;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sylaro.security.Passwords;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.model.User;
import com.sylaro.ventamovil.server.ErrorCodes;
import com.sylaro.ventamovil.server.MyHandler;
import com.sylaro.ventamovil.server.ServerParentController;
import com.sylaro.ventamovil.server.serverObjects.SetUserDataReply;
import com.sylaro.ventamovil.view.elements.DatosContacto;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;

import org.json.JSONException;

public class NuevoRegistro extends DatosContacto {

    /**
     * Set only by onCambiarPass, and nothing here resets it. TabUsuario builds a new instance for
     * each visit, so each form starts with it false.
     */
    private boolean cambiandoContraseña=false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().findViewById(R.id.buttonUpdatePass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCambiarPass();
            }
        });
        // On focus loss the new password is checked. For example, "abc" (3 characters) gets the
        // error, while "abcd" clears it.
        setDoubleListener(R.id.editTextPassNuevaRegistro, new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                {
                    if (((TextView)v).getText().length()<4)
                        ((TextView)v).setError("Mínimo 4 caracteres");
                    else
                        ((TextView)v).setError(null);
                }
            }
        });
    }



    public void onCambiarPass() {
        // Switches to change-password mode by showing both fields and clearing them. The first
        // field is marked as the previous password, and both are re-enabled because restoreState
        // disabled it for logged-in users.
        createdView.findViewById(R.id.buttonUpdatePass).setVisibility(View.GONE) ;
        createdView.findViewById(R.id.editTextPassRegistro).setVisibility(View.VISIBLE) ;
        createdView.findViewById(R.id.editTextPassNuevaRegistro).setVisibility(View.VISIBLE) ;
        ((EditText)createdView.findViewById(R.id.editTextPassRegistro)).setText("");
        ((EditText)createdView.findViewById(R.id.editTextPassNuevaRegistro)).setText("");
        ((EditText)createdView.findViewById(R.id.editTextPassRegistro)).setHint("Contraseña Anterior");

        createdView.findViewById(R.id.editTextPassRegistro).setEnabled(true);
        createdView.findViewById(R.id.editTextPassNuevaRegistro).setEnabled(true);
        cambiandoContraseña = true;
    }

    @Override
    public Bundle getDataBundle() {
        Bundle b= super.getDataBundle();
        // Account fields are added only when the form passes isOK; otherwise the base bundle is
        // returned as is.
        if (isOK())
        {
            Log.i("NuevoRegistro","get databundle Nuevo registro");
            String usr = ((EditText) createdView.findViewById(R.id.editTextUserRegistro)).getText().toString();
            usr = ServerParentController.reformatStringForServer(usr);
            b.putString(msgUsuario, usr);

            String oldpwd = ((EditText) createdView.findViewById(R.id.editTextPassRegistro)).getText().toString();
            // An empty field becomes "" rather than a digest, so the server can tell no password
            // was given. Any non-empty value is hashed.
            if (oldpwd != null && !oldpwd.isEmpty())
                oldpwd = Passwords.digestSha256(oldpwd);
            else
                oldpwd = "";

            String newpwd = ((EditText) createdView.findViewById(R.id.editTextPassNuevaRegistro)).getText().toString();
            if (newpwd != null && !newpwd.isEmpty())
                newpwd = Passwords.digestSha256(newpwd);
            else
                newpwd = "";
            // In change mode msgPassword holds the new hash and msgOldPassword the old one.
            // Otherwise msgPassword takes the first field and msgOldPassword is absent, which
            // makes getUserToSend leave OLDPASS unset.
            if (cambiandoContraseña) {
                b.putString(msgPassword, newpwd);
                b.putString(msgOldPassword, oldpwd);
            }
            else
                b.putString(msgPassword, oldpwd);
        }
        return b;
    }

    @Override
    public void loadArguments(Bundle args) {
        if (args!=null){
            previousInfo=args;
        }
    }

    @Override
    protected void restoreState() {
        try {
            // Failure to show the account section is logged and does not stop the prefill below.
            createdView.findViewById(R.id.datosLinearLayoutCuentaUsuario).setVisibility(View.VISIBLE);
        }
        catch (Exception e) {
            Log.e("NuevoRegistro","Error quitando layout cuenta "+e.getMessage());
        }
        // With a session the name and password fields are disabled. getUserToSend takes USER from
        // LogedUser anyway, so the shown name is for display only.
        if (LogedUser.isLogedIn()) {
            User u = LogedUser.getUser();
            createdView.findViewById(R.id.editTextPassRegistro).setVisibility(View.GONE);
            createdView.findViewById(R.id.buttonUpdatePass).setVisibility(View.VISIBLE);
            ((EditText) createdView.findViewById(R.id.editTextUserRegistro)).setText(u.USER);
            createdView.findViewById(R.id.editTextUserRegistro).setEnabled(false);
            createdView.findViewById(R.id.editTextPassRegistro).setEnabled(false);

            ((EditText) createdView.findViewById(R.id.editTextName)).setText(u.getName());
            ((EditText) createdView.findViewById(R.id.editTextApe1)).setText(u.AP1);
            ((EditText) createdView.findViewById(R.id.editTextApe2)).setText(u.AP2);
            ((EditText) createdView.findViewById(R.id.editTextDni)).setText(u.DNI);
            ((EditText) createdView.findViewById(R.id.editTextTelefono)).setText(u.TEL);
            Log.i("VentaMovil", "Email del usuario logueado : " + u.EMA);
            ((EditText) createdView.findViewById(R.id.editTextMail)).setText(u.EMA);
            ((EditText) createdView.findViewById(R.id.editTextMailRepe)).setText(u.EMA);

            createdView.buildDrawingCache();
            createdView.destroyDrawingCache();
        }  else {
            // Without a session the plain password field is visible and the change-password button
            // hidden, so getDataBundle sends that field as msgPassword.
            createdView.findViewById(R.id.buttonUpdatePass).setVisibility(View.GONE);
            createdView.findViewById(R.id.editTextPassRegistro).setVisibility(View.VISIBLE) ;
        }
    }

    public void sendUserToServer(User u) {
        // The reply is delivered to handler below.
        String[] parameters={"SETUSERDATA "+u.encapsuleParamsForServer()};
        makeConsulta(parameters,handler);
    }

    /**
     * The success path is doAction; failures go to onError or onNullReply.
     */
    MyHandler<SetUserDataReply> handler=new MyHandler<SetUserDataReply>( SetUserDataReply.class,"SETUSERDATAREPLY") {
        @Override
        public void doAction(SetUserDataReply ini) throws IllegalStateException, JSONException, NullPointerException {
            Log.i("NuevoRegistro", "Handler No hubo error");

            // The message is chosen by the session at reply time. A sign-up does not log anyone
            // in, so goBack then returns to the login screen.
            parentTab.showMessage(LogedUser.isLogedIn() ? "Modificación efectuada correctamente": "Usuario creado satisfactoriamente.");
            if (LogedUser.isLogedIn()) {
                // The stored user is rebuilt from the form, not from the reply, and saved to
                // preferences so the edit survives a restart.
                LogedUser.setUser(getUserToSend());
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(LogedUser.SHARED_USR_JSON_KEY, LogedUser.getUser().getJSON()).commit();
            }
            // TabUsuario's goBack sends this screen to the logged-in or login screen, according to
            // the session.
            parentTab.goBack();
        }
        public void onError(SetUserDataReply ini) {
            Log.i("NuevoRegistro", "Handler error");
            // Code "3100" also marks the user-name field. The text for every code is still shown
            // below.
            if (ini.ERROR.equals("3100")) {
                ((EditText) getActivity().findViewById(R.id.editTextUserRegistro)).setError("Ya existe");
                ((EditText) getActivity().findViewById(R.id.editTextUserRegistro)).requestFocus();
            }
            parentTab.showMessage (ErrorCodes.getErrorStringForCode(ini.ERROR));
        }
        public void onNullReply() {
            Log.i("NuevoRegistro", "Handler null reply");
            parentTab.showMessage("Ocurrió un error de comunicación con el servidor. Inténtelo de nuevo más tarde");
        }
    };

    protected User getUserToSend(){
        // The bundle is rebuilt from the current view each time, so it reflects whatever is typed
        // when this runs.
        Bundle b =getDataBundle();
        User u= new User();
        // New accounts send ID "0", while edits send the current user's ID.
        u.ID=ServerParentController.reformatStringForServer(LogedUser.isLogedIn() ? LogedUser.getUser().getUserID() : "0");
        u.USER=ServerParentController.reformatStringForServer(LogedUser.isLogedIn() ? LogedUser.getUser().USER : b.getString(msgUsuario));
        u.PASS=b.getString(msgPassword);
        // OLDPASS is filled only in change-password mode, when getDataBundle added the key.
        if (b.containsKey(msgOldPassword))
            u.OLDPASS=b.getString(msgOldPassword);
        u.NOM=ServerParentController.reformatStringForServer(b.getString(msgNombre));
        u.AP1=ServerParentController.reformatStringForServer(b.getString(msgApellido1));
        u.AP2=ServerParentController.reformatStringForServer(b.getString(msgApellido2));
        u.DNI=ServerParentController.reformatStringForServer(b.getString(msgDNI));
        u.TEL=ServerParentController.reformatStringForServer(b.getString(msgTelefono));
        u.EMA=ServerParentController.reformatStringForServer(b.getString(msgMail));
        // Every user sent from this form gets the fixed type "INT".
        u.TIP="INT";
        return u;
    }


    @Override
    protected InsideParentFragment.Functor getSiguiente(){
        return new Siguiente();
    }

    class Siguiente extends InsideParentFragment.Functor {
        public void execute(){
            // isOK is evaluated once; when false nothing is sent and no reply is awaited.
            boolean isok = isOK();
            Log.i("NuevoRegistro", "EL ok... " + isok);
            if  (isok ) sendUserToServer(getUserToSend());
        }
    };

}
