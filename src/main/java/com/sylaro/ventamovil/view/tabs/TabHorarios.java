/*
 * Runs a two-step schedules tab: pick a route in CompraOrigenDestino, then view results in
 * SeleccionHorarios. Both screens are cached and built with false, unlike the purchase tab's true.
 * siguiente only moves forward from the route screen. goBack only returns from schedules, or else
 * hands the back press to TabsActivity. currentFragment tracks which of the two screens is
 * showing.
 */
package com.sylaro.ventamovil.view.tabs;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;

import com.sylaro.ventamovil.ParentTabFragment;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.view.compra.CompraOrigenDestino;
import com.sylaro.ventamovil.view.compra.SeleccionHorarios;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;

public class TabHorarios extends ParentTabFragment {

    InsideParentFragment origenDestinoView;
    InsideParentFragment seleccionHorarios;

    public TabHorarios(){

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i("TabHorarios", "onActivityCreated");
    }

    @Override
    public InsideParentFragment getFirstFragment() {
        // Each call resets the tab to the route screen, whatever was showing before.
        currentFragment = getCompraOrigenDestino();
        return currentFragment;
    }

    public InsideParentFragment getSeleccionHorarios() {
        if (seleccionHorarios == null) {
            seleccionHorarios = new SeleccionHorarios(false);
            seleccionHorarios.setParent(this);
        }
        return seleccionHorarios;
    }

    public InsideParentFragment getCompraOrigenDestino() {
        if (origenDestinoView == null) {
            origenDestinoView = new CompraOrigenDestino(false);
            origenDestinoView.setParent(this);
        }
        return origenDestinoView;
    }

    @Override
    public void siguiente(InsideParentFragment origen, MultipleActionType actionType) {
        Log.i("TabHorarios", "Siguiente origen " + origen.getClass().getSimpleName() + " - current " + currentFragment.getClass().getSimpleName());
        // Schedules is the last step, so a forward request from it is only logged.
        if(origen instanceof SeleccionHorarios){
            Log.i("TabHorarios", "Estamos en selección horarios no hay siguiente.");
        } else if ( origen instanceof  CompraOrigenDestino){
            // The getters return cached instances, so the removed, added and tagged fragments are
            // the same objects each time.
            getFragmentManager().beginTransaction()
                    .remove(getCompraOrigenDestino())
                    .add(R.id.fragment_container, getSeleccionHorarios(), getSeleccionHorarios().getClass().getSimpleName())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .commit();

            // The route screen's bundle is passed only when origin.isOK() is true; otherwise
            // schedules receives null.
            getSeleccionHorarios().loadArguments(origen.isOK() ? origen.getDataBundle() : null);

            currentFragment = getSeleccionHorarios();
        } else{
            Log.e("TabHorarios", "siguiente() El origen no es de ninguna clase correcta. " + origen.getClass().getSimpleName());
        }
    }

    @Override
    public void goBack() {
     Log.i("TabHorarios", "goBack currentFragment " + currentFragment.getClass().getSimpleName() + " - current " + currentFragment.getClass().getSimpleName());
     // From schedules, back swaps the same cached route screen into view again.
     if(currentFragment instanceof SeleccionHorarios){
         getFragmentManager().beginTransaction()
                 .remove(getSeleccionHorarios())
                 .add(R.id.fragment_container, getCompraOrigenDestino(), getCompraOrigenDestino().getClass().getSimpleName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                 .commit();

         currentFragment = getCompraOrigenDestino();
     } else if (currentFragment instanceof CompraOrigenDestino){
         // The route screen is the first step, so the activity's own back handling runs.
         Log.i("TabHorarios", "Estamos en CompraDestino no hay anterior --> salimos");
         ((TabsActivity) getActivity()).realOnBackPressed();
     } else{
         Log.e("TabHorarios", "goback() El currentFragment no es de ninguna clase correcta. " + currentFragment.getClass().getSimpleName());
     }
    }
}
