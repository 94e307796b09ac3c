/*
 * Drives a step-by-step purchase inside one tab: route, schedules, bus, fares and luggage, contact
 * data or login/registration, then a summary. Each step is a lazily cached fragment, and its
 * getter also sets ultimaVentana. getPageTitle turns ultimaVentana into the header text. siguiente
 * chooses the next step from the calling screen's type, the action, and the msgEsModificarCompra
 * flag in that screen's data bundle. It then swaps fragments and passes the bundle on, while
 * goBack walks the steps in reverse. The public msg constants are the bundle keys shared with the
 * inner screens. Users who are not logged in get a NoIniciado screen.
 */
package com.sylaro.ventamovil.view.tabs;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylaro.ventamovil.ParentTabFragment;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.view.billetes.NoIniciado;
import com.sylaro.ventamovil.view.compra.AutobusView;
import com.sylaro.ventamovil.view.compra.CompraOrigenDestino;
import com.sylaro.ventamovil.view.compra.DatosContactoCompra;
import com.sylaro.ventamovil.view.compra.OpcionesRegistroView;
import com.sylaro.ventamovil.view.compra.ResumenCompraUnico;
import com.sylaro.ventamovil.view.compra.SeleccionHorarios;
import com.sylaro.ventamovil.view.compra.TarifasEquipaje;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;
import com.sylaro.ventamovil.view.usuario.IniciaSesion;
import com.sylaro.ventamovil.view.usuario.NuevoRegistro;

public class TabCompras extends ParentTabFragment {

    //  Claves para poder intercambiar mensajes con las vistas internas
    public static final String msgOrigenesJSON = "msgOrigenesJSON";
    public static final String msgOrigen = "msgOrigen";
    public static final String msgOrigenName = "msgOrigenName";
    public static final String msgDestino = "msgDestino";
    public static final String msgDestinoName = "msgDestinoName";
    public static final String msgIsVuelta = "msgIsVuelta";
    public static final String msgIsVueltaAbierta = "msgIsVueltaAbierta";
    public static final String msgFechaIda = "msgFechaIda";
    public static final String msgFechaVuelta = "msgFechaVuelta";
    public static final String msgNumBilletes = "msgNumBilletes";
    public static final String msgTipoVuelta = "msgTipoVuelta";
    public static final String msgVueltaAbiertaPlazo = "msgVueltaAbiertaPlazo";
    public static final String msgDescuentoCodeHorarios = "msgDescuentoCodeHorarios";
    public static final String msgDescuentoNameHorarios = "msgDescuentoNameHorarios";
    public static final String msgDescuentos = "msgDescuentos";
    public static final String msgBiciIda = "msgPrecioBiciIda";
    public static final String msgBiciVuelta = "msgPrecioBiciVuelta";
    public static final String msgSinNumerarIda = "msgSinNumerarIda";
    public static final String msgSinNumerarVuelta = "msgSinNumerarVuelta";
    public static final String msgSeguroDeViaje = "msgSeguroDeViaje";
    public static final String msgEsModificarCompra = "msgEsModificarCompra";
    public static final String msgInfoViajeros = "msgInfoViajeros";
    public static final String msgConfigReply = "msgConfigReply";


    InsideParentFragment origenDestinoView;
    InsideParentFragment autobusView;
    InsideParentFragment seleccionHorarios;
    InsideParentFragment tarifasEquipaje;
    InsideParentFragment opcionesRegistro;
    InsideParentFragment iniciaSesionView;
    InsideParentFragment nuevoRegistro;
    InsideParentFragment datosContacto;
    InsideParentFragment resumenCompra;

    /**
     * Index of the current step, 0 to 6, used for the title; login, registration and contact data
     * all use 5, so they share one title.
     */
    int ultimaVentana = 0;

    public TabCompras() {
        //Empty class constructor.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
      // Inflates this tab with its own layout, which must contain the TituloCompra text view used
      // by setTitle.
      return  this.onCreateView(inflater,container,savedInstanceState, R.layout.basic_stacked_fragment_compra);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i("TabCompras", "onActivityCreated");
        Log.i("TabCompras", "Valor de ultimaventana: " + ultimaVentana);
        // Restores the header from ultimaVentana, so a recreated view shows the title of the step
        // last reached.
        setTitle(getPageTitle(ultimaVentana));
    }

    @Override
    public InsideParentFragment getFirstFragment() {
        // Logged-in users resume the current step if there is one, otherwise the route step; other
        // users get a new NoIniciado and currentFragment is left unchanged.
        return LogedUser.isLogedIn() ?
                currentFragment == null ? getCompraOrigenDestino() : currentFragment
                : getNoIniciado();
    }

    private InsideParentFragment getNoIniciado(){
        InsideParentFragment noi = new NoIniciado();
        noi.setParent(this);
        return noi;
    }
    @Override
    public void siguiente(InsideParentFragment origen, MultipleActionType actionType) {
        InsideParentFragment nextone = null;
        Log.i("TabCompras", "Siguiente Llama " + origen.getClass().getSimpleName() + "- Estamos en item " + ultimaVentana + " current: " + currentFragment.getClass().getSimpleName() );

        Bundle args = null;
        // If getDataBundle throws, the error is logged and args stays null, so the flow goes on as
        // a normal purchase with null arguments.
        try {
            args = origen.getDataBundle();
        }catch (Exception e){
            Log.e("TabCompras", "Error obteniendo dataBundle de " + origen.getClass() + ": " + e.getMessage());
        }
        boolean isModificarCompra;
        if(args != null) {
            isModificarCompra = args.getBoolean(msgEsModificarCompra);
        } else{
            isModificarCompra = false;
        }
        // Example: AutobusView with msgEsModificarCompra true skips fares and contact data and
        // goes to ResumenCompraUnico (index 6); with false it goes to TarifasEquipaje (index 3).
        if (origen instanceof CompraOrigenDestino) {
            nextone = getSeleccionHorarios();
        } else if (origen instanceof SeleccionHorarios) {
            nextone = getAutobusView();
        } else if (origen instanceof AutobusView) {
             if( isModificarCompra){
                 nextone = getResumenCompra();
             } else{
                 nextone = getTarifasEquipaje();
             }
        } else if (origen instanceof TarifasEquipaje) {
            if( isModificarCompra){
                nextone = getResumenCompra();
            } else{
                nextone = getDatosContactoView();
            }
        } else if (origen instanceof OpcionesRegistroView) {
            // The getter called below overwrites this with its own index anyway, which is also 5
            // in every branch.
            ultimaVentana = 5;
            switch (actionType){
                case INICIA:
                    nextone = getIniciaSesionView();
                    break;
                case REGISTRA:
                    nextone = getNuevoRegistro();
                    break;
                default:
                    nextone = getDatosContactoView();

            }
        } else if (origen instanceof IniciaSesion) {
            // A completed login (INICIA) moves on to the summary; any other action switches to
            // registration.
            switch (actionType){
                case INICIA:
                    nextone = getResumenCompra();
                    break;
                default:
                    nextone = getNuevoRegistro();

            }

        } else if (origen instanceof NuevoRegistro) {
            // After registration the flow goes back to the login screen.
            nextone = getIniciaSesionView();

        } else if (origen instanceof DatosContactoCompra) {
            nextone = getResumenCompra();

        } else if (origen instanceof ResumenCompraUnico) {
            // The summary ends the flow: it switches to tab 2 and returns before any fragment
            // swap, so currentFragment stays on the summary.
            goToTab(2);
            return;
        }
        else{
            Log.e("VentaMovil", "No hay coincidencias. AÑADIR instanceof nueva clase a Main.siguiente()");
        }

        getFragmentManager().beginTransaction()
                .remove(currentFragment)
                .add(R.id.fragment_container, nextone,nextone.getClass().getSimpleName() )
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
        // Unlike TabBillete, every step receives the previous step's bundle, which may be null.
        nextone.loadArguments(args);

            // Uses the index just set by whichever getter produced nextone.
            setTitle(getPageTitle(ultimaVentana));


        currentFragment = nextone;
    }

    /**
     * Finds the title view in the activity's layout, not in this fragment's view, so it needs an
     * attached activity whose layout holds R.id.TituloCompra.
     */
    public void setTitle(CharSequence charSequence){
        TextView titulo = (TextView)  getActivity().findViewById(R.id.TituloCompra);
        titulo.setText(charSequence);
    }

    @Override
    public void goBack(){
        InsideParentFragment nextone = null;
        if(currentFragment == null){
           ((TabsActivity) getActivity()).realOnBackPressed();
        }
        // At the first step, modification mode returns to tab 2; a normal purchase lets the
        // activity handle the back press.
        if(currentFragment instanceof CompraOrigenDestino){
            if(((CompraOrigenDestino)currentFragment).isModificar()){
                goToTab(2);
            } else{
                ((TabsActivity) getActivity()).realOnBackPressed();
            }
        }else{
            if(currentFragment instanceof SeleccionHorarios){
                nextone = getCompraOrigenDestino();
            } else if(currentFragment instanceof AutobusView){

                // AutobusView decides first: false means the back press is consumed with no screen
                // change, true returns to schedules.
                if(!((AutobusView)currentFragment).goBack()){
                    // No se puede ir a ninguna parte.
                    return;
                }
                nextone = getSeleccionHorarios();
            } else if(currentFragment instanceof DatosContactoCompra){
                nextone = getTarifasEquipaje();
            } else if(currentFragment instanceof TarifasEquipaje){
                nextone = getAutobusView();
            }else if(currentFragment instanceof OpcionesRegistroView){
                nextone = getTarifasEquipaje();
            } else if(currentFragment instanceof IniciaSesion){
                nextone = getOpcionesRegistro();
            } else if(currentFragment instanceof ResumenCompraUnico){
                // Mirrors siguiente: a modification reached the summary from the bus view, and a
                // normal purchase reached it from contact data.
                if(((ResumenCompraUnico)currentFragment).isModificar()){
                    nextone = getAutobusView();
                } else{
                    nextone = getDatosContactoView();
                }

            } else{
                Log.e("VentaMovil", "No hay coincidencias. AÑADIR instanceof nueva clase a Main.siguiente()");
            }
            // An unmatched screen leaves nextone null, so nothing is swapped and the title stays
            // the same.
            if(getFragmentManager() != null && nextone != null) {
                getFragmentManager().beginTransaction()
                        .remove(currentFragment)
                        .add(R.id.fragment_container, nextone, nextone.getClass().getSimpleName())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commit();

                currentFragment = nextone;
                // The getter used above has already updated ultimaVentana, so the title follows
                // the step being returned to.
                setTitle(getPageTitle(ultimaVentana));
            }
        }
    }


    /**
     * Maps 0 to 6 onto title_section1 to title_section7 in upper case; any other index gets a
     * fixed fallback text.
     */
    public CharSequence getPageTitle(int position) {

        String sTitle;
        switch (position){
            case 0:
                sTitle = getString(R.string.title_section1).toUpperCase();
                break;
            case 1:
                sTitle =getString(R.string.title_section2).toUpperCase();
                break;
            case 2:
                sTitle = getString(R.string.title_section3).toUpperCase();
                break;
            case 3:
                sTitle = getString(R.string.title_section4).toUpperCase();
                break;
            case 4:
                sTitle = getString(R.string.title_section5).toUpperCase();
                break;
            case 5:
                sTitle = getString(R.string.title_section6).toUpperCase();
                break;
            case 6:
                sTitle = getString(R.string.title_section7).toUpperCase();
                break;
            default:
                sTitle = "Página sin título";
        }
        return sTitle;
    }

    /**
     * Every getter caches its screen but resets ultimaVentana on each call, including calls from
     * goBack, so calling a getter changes the title index.
     */
    public InsideParentFragment getCompraOrigenDestino() {
        if (origenDestinoView == null) {
            // Built with true here; TabHorarios builds its own instances of the same classes with
            // false.
            origenDestinoView = new CompraOrigenDestino(true);
            origenDestinoView.setParent(this);
        }
        ultimaVentana = 0;
        return origenDestinoView;
    }

    public InsideParentFragment getSeleccionHorarios() {
        if (seleccionHorarios == null) {
            seleccionHorarios = new SeleccionHorarios(true);
            seleccionHorarios.setParent(this);
        }
        ultimaVentana = 1;
        return seleccionHorarios;
    }

    public InsideParentFragment getAutobusView() {
        if (autobusView == null) {
            autobusView = new AutobusView();
            autobusView.setParent(this);
        }
        ultimaVentana = 2;
        return autobusView;
    }

    public InsideParentFragment getTarifasEquipaje() {
        if (tarifasEquipaje == null) {
            tarifasEquipaje = new TarifasEquipaje();
            tarifasEquipaje.setParent(this);
        }
        ultimaVentana = 3;
        return tarifasEquipaje;
    }

    /**
     * Only reached from goBack on IniciaSesion; it sets index 4, the one step with that title.
     */
    public InsideParentFragment getOpcionesRegistro() {
        if (opcionesRegistro == null) {
            opcionesRegistro = new OpcionesRegistroView();
            opcionesRegistro.setParent(this);
        }
        ultimaVentana = 4;
        return opcionesRegistro;
    }

    public InsideParentFragment getIniciaSesionView() {
        if (iniciaSesionView == null) {
            iniciaSesionView = new IniciaSesion();
            iniciaSesionView.setParent(this);
        }
        ultimaVentana = 5;
        return iniciaSesionView;
    }

    public InsideParentFragment getNuevoRegistro() {
        if (nuevoRegistro == null) {
            nuevoRegistro = new NuevoRegistro();
            nuevoRegistro.setParent(this);

        }
        ultimaVentana = 5;
        return nuevoRegistro;
    }

    public InsideParentFragment getDatosContactoView() {
        if (datosContacto == null) {
            datosContacto = new DatosContactoCompra();
            datosContacto.setParent(this);
        }
        ultimaVentana = 5;
        return datosContacto;
    }

    /**
     * The summary is the last step, index 6; leaving it forward goes to tab 2 instead.
     */
    public InsideParentFragment getResumenCompra() {
        if (resumenCompra == null) {
            resumenCompra = new ResumenCompraUnico();
            resumenCompra.setParent(this);
        }
        ultimaVentana = 6;
        return resumenCompra;
    }



}
