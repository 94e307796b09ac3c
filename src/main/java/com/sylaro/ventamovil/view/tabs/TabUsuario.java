/*
 * Drives the user tab's screen flow by swapping one inner fragment at a time in
 * R.id.fragment_container and keeping currentFragment pointing at the fragment just added.
 * getFirstFragment picks the first screen from the login state. siguiente moves forward according
 * to the calling screen and action type, and goBack either steps back or hands the press to the
 * activity. The login, recovery and logged-in screens are created once and reused, while the
 * registration and modification screens are built fresh on each request. Every inner fragment gets
 * setParent(this) so it can call back into this tab, and getFirstFragment must run before goBack
 * or siguiente, because both dereference currentFragment.
 */
package com.sylaro.ventamovil.view.tabs;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;

import com.sylaro.ventamovil.ParentTabFragment;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.usuario.IniciaSesion;
import com.sylaro.ventamovil.view.usuario.NuevoRegistro;
import com.sylaro.ventamovil.view.usuario.RecuperarPass;
import com.sylaro.ventamovil.view.usuario.UsuarioLogueado;

public class TabUsuario extends ParentTabFragment {
    /**
     * Cached inner screens; modifica and nuevoRegistro are overwritten on every request and set to
     * null on logout.
     */
    InsideParentFragment usuarioLogueado,recPassword,iniciaSesion,modifica,nuevoRegistro;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i("TabUsuario","onActivityCreated");
    }

    @Override
    public InsideParentFragment getFirstFragment() {
        // Storing the result matters because later transitions remove whatever currentFragment
        // holds.
        currentFragment= LogedUser.isLogedIn() ? getUsuarioLogueado() : getIniciaSesion();
        return currentFragment;
    }

    @Override
    public void goBack() {
        // Root screens (login and logged-in) pass the press to the activity's realOnBackPressed,
        // and inner screens return to a root screen instead.
        Log.i("TabUsuario", "goBack currentFragment "+currentFragment.getClass().getSimpleName()+" - current "+ currentFragment.getClass().getSimpleName());
        if (currentFragment instanceof IniciaSesion) {
            Log.i("TabUsuario","Ventana inicial iniciasesion --> salimos");
            ((TabsActivity)getActivity()).realOnBackPressed();
        }
        else if (currentFragment instanceof NuevoRegistro) {
            // NuevoRegistro serves both sign-up and profile editing, so its back target depends on
            // the session at this moment. After a successful edit the user is still logged in and
            // returns to the logged-in screen; after a sign-up, which sets no session, they return
            // to login.
            if (LogedUser.isLogedIn())
                getFragmentManager().beginTransaction().remove(currentFragment).add(R.id.fragment_container, getUsuarioLogueado(),getUsuarioLogueado().getClass().getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
            else
                getFragmentManager().beginTransaction().remove(currentFragment).add(R.id.fragment_container, getIniciaSesion(),getIniciaSesion().getClass().getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
            // Recomputed after the transaction so the next remove targets the fragment that was
            // just added.
            currentFragment = LogedUser.isLogedIn() ? getUsuarioLogueado() : getIniciaSesion();
        }

        else if (currentFragment instanceof UsuarioLogueado) {
            Log.i("TabUsuario","Ventana inicial logueado --> salimos");
            ((TabsActivity)getActivity()).realOnBackPressed();
        }
        else if (currentFragment instanceof RecuperarPass) {
            Log.i("TabUsuario","Ventana recuperar  pass--> Volvemos a iniciar sesión");
            getFragmentManager().beginTransaction().remove(currentFragment).add(R.id.fragment_container, getIniciaSesion(),getIniciaSesion().getClass().getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
            currentFragment = getIniciaSesion();
        }
        else {
            // For an unmatched type nothing is replaced and currentFragment is left unchanged.
            Log.e("TabUsuario","goback No hay coincidencias. AÑADIR instanceof nueva clase " + currentFragment.getClass().getSimpleName());

        }

    }

    @Override
    public void siguiente(InsideParentFragment origen, MultipleActionType actionType) {
        Log.i("VentaMovil", "Siguiente desde tabusuario. Llama " + origen.getClass() + "- Estamos en item ");
        // The routing table is chosen by the origin's class first and then by actionType. For
        // example, IniciaSesion with REGISTRA falls to the default and opens a new NuevoRegistro.
        InsideParentFragment nextone=null;
        if (origen instanceof IniciaSesion) {
            switch (actionType) {
                case INICIA: nextone=getUsuarioLogueado();           break;
                case REPASSWORD: nextone=getRecPassword();   break;
                default: nextone=getNuevoRegistro(); break;
            }
        } else if (origen instanceof NuevoRegistro) {
            nextone=LogedUser.isLogedIn() ? getUsuarioLogueado() : getIniciaSesion();
        }
        else if (origen instanceof UsuarioLogueado) {
            switch (actionType) {
                // Logging out also drops both NuevoRegistro instances, so the next visit builds a
                // form with empty fields.
                case NOINICIA: nextone=getIniciaSesion();nuevoRegistro=null;modifica=null;break;
                // Any other action from the logged-in screen opens a new NuevoRegistro in
                // modification mode.
                default:        nextone=getModificaDatos();  break;
            }
        } else if (origen instanceof RecuperarPass) {
           nextone=getIniciaSesion();
        }
        else  {
            Log.e("TabUsuario","No hay coincidencias. AÑADIR instanceof nueva clase " + origen.getClass().getSimpleName());
        }


        // The new fragment is tagged with its simple class name, and the old one is removed in the
        // same transaction.
        getFragmentManager().beginTransaction().remove(currentFragment).add(R.id.fragment_container, nextone,nextone.getClass().getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
        // The origin's bundle is forwarded only when it reports isOK; otherwise null is passed,
        // and the receivers then keep their earlier previousInfo.
        nextone.loadArguments(origen.isOK() ? origen.getDataBundle() : null);
        currentFragment =nextone;
    }

    public InsideParentFragment getUsuarioLogueado() {
        if (usuarioLogueado == null) {
            // On first use the fragment is built around the current LogedUser. Later calls refresh
            // its user so a reused screen shows whoever logged in last.
            usuarioLogueado=new UsuarioLogueado(LogedUser.getUser());
            usuarioLogueado.setParent(this);
        }
         else
                        ((UsuarioLogueado)usuarioLogueado).setUser(LogedUser.getUser());
        return usuarioLogueado;
    }
    public InsideParentFragment getRecPassword() {
        if (recPassword == null){
            recPassword = new RecuperarPass();
            recPassword.setParent(this);
        }
        return recPassword;
    }
    public InsideParentFragment getIniciaSesion() {
        if (iniciaSesion == null) {
            iniciaSesion = new IniciaSesion();
            iniciaSesion.setParent(this);
        }
        return iniciaSesion;
    }
    public InsideParentFragment getModificaDatos() {
        // Always a new instance, so the form starts from its own restoreState instead of leftover
        // input.
        modifica= new NuevoRegistro();
        modifica.setParent(this);
        return modifica;
    }
    public InsideParentFragment getNuevoRegistro() {
        nuevoRegistro = new NuevoRegistro();
        nuevoRegistro.setParent(this);
        return nuevoRegistro;
    }

}
