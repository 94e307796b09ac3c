/*
 * Login screen for the user tab. It reads the user name and password, reformats the name for the
 * server and hashes the password with SHA-256, then sends a GETUSERDATA query through
 * makeConsulta. The reply arrives later in handler. When ERROR is "0" and the user ID is not "0",
 * handler stores the user in LogedUser and the default SharedPreferences; on any ERROR "0" reply
 * it asks the parent tab to move on with INICIA. The register and forgot-password buttons only
 * delegate to parentTab.siguiente with their action types.
 */
package com.sylaro.ventamovil.view.usuario;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sylaro.security.Passwords;
import com.sylaro.utils.MyJSONParser;
import com.sylaro.ventamovil.ParentTabFragment;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.model.User;
import com.sylaro.ventamovil.server.ErrorCodes;
import com.sylaro.ventamovil.server.ServerParentController;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.elements.MyThinEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class IniciaSesion extends InsideParentFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater,container,savedInstanceState,R.layout.inicia_sesion);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Listeners are attached here because the layout inflated in onCreateView exists by now.
        // The first two buttons are looked up through the activity and the third through this
        // fragment's own view.
        getActivity().findViewById(R.id.buttonIniciar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onIniciaSesion();
            }
        });
        getActivity().findViewById(R.id.buttonRegistrar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegistrar();
            }
        });
        getView().findViewById(R.id.buttonRecordarPass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecordarPass();
            }
        });
    }

    @Override
    protected void restoreState() {}

    public void onIniciaSesion() {
        String usr = ((MyThinEditText) getActivity().findViewById(R.id.editTextUser)).getString();
        String pwd = ((MyThinEditText) getActivity().findViewById(R.id.editTextPass)).getText().toString();
        // Both fields are checked before any network call or UI change, so an empty field only
        // shows a message.
        if  (usr.isEmpty() || pwd.isEmpty())
            parentTab.showMessage("Por favor, rellene usuario y contraseña");
        else {
            usr = ServerParentController.reformatStringForServer(usr);
            // The button stays disabled until handler re-enables it, which it does first on every
            // reply, including failures. This stops a second tap from sending another query while
            // one is pending.
            getActivity().findViewById(R.id.buttonIniciar).setEnabled(false);
            getActivity().findViewById(R.id.editTextUser).clearFocus();
            getActivity().findViewById(R.id.editTextPass).clearFocus();
            getActivity().findViewById(R.id.buttonIniciar).clearFocus() ;
            // Only the digest goes into the query, never the typed password.
            pwd = Passwords.digestSha256(pwd);
            // The command is a single string with the reformatted user and the hashed password
            // quoted inside it.
            String[] parameters={"GETUSERDATA user='"+usr+"',pass='"+pwd+"'"};
            // The call returns before the reply; the result is delivered to handler as a Message.
            makeConsulta(parameters, handler);
            hideSoftKeyboard();
            Toast.makeText(getActivity(),"Iniciando...",Toast.LENGTH_SHORT).show();
        }
    }

    public void onRegistrar() {
        parentTab.siguiente(this, ParentTabFragment.MultipleActionType.REGISTRA);
    }

    public void onRecordarPass() {
        parentTab.siguiente(this, ParentTabFragment.MultipleActionType.REPASSWORD);
    }


    /** Handler for the server reply to the login query **/
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // An empty string under "receivedString" is treated as a connection failure.
            String value=msg.getData().getString("receivedString");
            Log.i("VentaMovil", "receivedString: " + value);
            getActivity().findViewById(R.id.buttonIniciar).setEnabled(true);
            if (value.isEmpty()) {
                parentTab.showMessage("Hubo un error de conexión, por favor vuelva a intentarlo más tarde");
            }
            else try {
                MyJSONParser.setPrivacyLevel(2);
                // Parsing here also validates the reply, and malformed text jumps to the catch
                // block with the connection-error message.
                JSONObject jobj = new JSONObject(value);
                User replyUser = User.populateFromJSONServer(value);
                // USER is replaced with the raw typed name, not the reformatted one. It has to be
                // read before the fields are cleared below.
                replyUser.USER=((TextView) getActivity().findViewById(R.id.editTextUser)).getText().toString();
                replyUser.doTrim();
                Log.i("VentaMovil", jobj.toString());
                if (replyUser != null) {
                    // ERROR "0" means success; any other code is turned into text by ErrorCodes
                    // and shown instead.
                    if (replyUser.ERROR != null && replyUser.ERROR.equalsIgnoreCase("0")) {
                        // A success reply with user ID "0" stores nothing, yet still navigates
                        // with INICIA below.
                        if (!replyUser.getUserID().equals("0")) {
                            ((TextView) getActivity().findViewById(R.id.editTextUser)).setText("");
                            ((TextView) getActivity().findViewById(R.id.editTextPass)).setText("");
                            LogedUser.setUser(replyUser);
                            SharedPreferences prefm = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor editor = prefm.edit();
                            // Both the ID and the user's JSON are saved under separate keys.
                            // commit() writes them synchronously before navigation.
                            editor.putString("shared_preference_usr_ID__key", LogedUser.getUser().getUserID());
                            Log.i("IniciaSesion", "Pre generate JSON");
                            // DEBUG is switched on only around this one getJSON call and then
                            // restored.
                            MyJSONParser.DEBUG = true;
                            String aux = LogedUser.getUser().getJSON();
                            MyJSONParser.DEBUG = false;
                            Log.i("IniciaSesion", "JSON a guardar: " + aux);
                            editor.putString("shared_preference_usr_JSON_key", aux);

                            editor.commit();
                            Log.i("IniciaSesion", "ID and User guardados en SharedPrefs");
                        }
                        // TabUsuario maps INICIA from this screen to the logged-in screen, whose
                        // getter reads the user just stored in LogedUser.
                        parentTab.siguiente(IniciaSesion.this,ParentTabFragment.MultipleActionType.INICIA);
                    } else
                        parentTab.showMessage(ErrorCodes.getErrorStringForCode(replyUser.ERROR));
                }
            } catch (JSONException e) {
                parentTab.showMessage("Hubo un error de conexión, por favor vuelva a intentarlo más tarde");
                Log.e("IniciaSesion","JSON exception con datos recibidos: "+e.getMessage());
            }
        }
    };

    @Override
    public boolean isOK() {
        // Always true, so siguiente always forwards this screen's bundle.
        return true;
    }

    @Override
    public Bundle getDataBundle() {
        // Passes on the bundle it received unchanged, which may still be null if none arrived.
        return previousInfo;
    }

    @Override
    public void loadArguments(Bundle args) {
        // A null argument keeps the previous bundle instead of clearing it.
        if (args!=null){
            previousInfo=args;
        }
    }

    private void hideSoftKeyboard() {
        try {
            // The keyboard is hidden only when an EditText holds focus. Any exception is logged
            // and ignored, so a failure here never blocks the login.
            if (getActivity().getCurrentFocus() != null
                    && getActivity().getCurrentFocus() instanceof EditText) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().findViewById(R.id.editTextPass).getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.i("VentaMovil", "IniciaSesion.hideSoftKeyboard error "+e+": "+ e.getMessage());
        }
    }
}
