/*
 * Runs the tickets tab by swapping inner screens in R.id.fragment_container. Logged-in users start
 * on the purchased-tickets list, and everyone else starts on a NoIniciado screen. siguiente picks
 * the next screen from the type of the screen that asked and the action it passed. goBack returns
 * any deeper screen to the list, or hands the back press to TabsActivity. The inherited
 * currentFragment field always names the screen on display, because every swap removes it and adds
 * the new one. The list screen is cached and reused, while all other screens are built new each
 * time.
 */
package com.sylaro.ventamovil.view.tabs;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;

import com.sylaro.ventamovil.ParentTabFragment;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.Billete;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.view.billetes.AddBillete;
import com.sylaro.ventamovil.view.billetes.BilleteIndividual;
import com.sylaro.ventamovil.view.billetes.BilletesBorrar;
import com.sylaro.ventamovil.view.billetes.BilletesComprados;
import com.sylaro.ventamovil.view.billetes.NoIniciado;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;

public class TabBillete extends ParentTabFragment{

    /**
     * Cached list screen, created lazily, so every back navigation returns to the same instance
     * instead of a new one.
     */
    private BilletesComprados billetesComprados;

    public TabBillete(){

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
        Log.i("TabUsuario", "onActivityCreated");

    }

    @Override
    public InsideParentFragment getFirstFragment() {
        // Stores the choice in currentFragment so later siguiente and goBack transactions know
        // which fragment to remove.
        currentFragment = LogedUser.isLogedIn() ? getBilletesComprados() : getNoIniciado();
     return currentFragment;
    }

    /**
     * Creates the list screen on first use and sets its parent only once; later calls return the
     * same object.
     */
    private InsideParentFragment getBilletesComprados(){
        if(billetesComprados == null){
            billetesComprados = new BilletesComprados();
            billetesComprados.setParent(this);
        }
        return billetesComprados;
    }
    /**
     * Unlike the list screen, this is not cached: each call builds a new NoIniciado with this tab
     * as parent.
     */
    private InsideParentFragment getNoIniciado(){
        InsideParentFragment noi = new NoIniciado();
        noi.setParent(this);
        return noi;
    }

    @Override
    public void siguiente(InsideParentFragment origen, ParentTabFragment.MultipleActionType actionType) {
        InsideParentFragment nextone = null;
        // From the list, REGISTRA opens AddBillete and any other action opens BilleteIndividual;
        // both are new instances.
        if(origen instanceof BilletesComprados){
            switch (actionType){
                case REGISTRA:
                     nextone = new AddBillete();
                    break;
                default:
                     nextone = new BilleteIndividual();
            }
            nextone.setParent(this);
        }
        else if(origen instanceof BilleteIndividual){
            // From the detail screen, any action leads to a new BilletesBorrar.
            nextone = new BilletesBorrar();
            nextone.setParent(this);
        }

        // Replaces the visible screen in one transaction, tagging the new fragment with its simple
        // class name.
        getFragmentManager().beginTransaction()
                .remove(currentFragment)
                .add(R.id.fragment_container, nextone,nextone.getClass().getSimpleName() )
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();

        // AddBillete starts without arguments; the other screens receive the data bundle of the
        // screen they came from.
        if(!(nextone instanceof AddBillete)) {
            nextone.loadArguments(origen.getDataBundle());
        }
        // Updated only after the transaction is scheduled, so the remove above still targets the
        // old screen.
        currentFragment = nextone;

    }

    @Override
    public void goBack() {
        InsideParentFragment nextone = null;
        // Without an attached activity the back press is ignored entirely.
        if(getActivity() != null){

            if(currentFragment == null){
                ((TabsActivity) getActivity()).realOnBackPressed();
            } else{
                Log.i("VentaMovil", "TabBillete.goBack() from " + currentFragment.getClass().getSimpleName());

                if(currentFragment instanceof BilletesComprados){
                    //Pantalla inicial: sin anterior, se sale con realOnBackPressed
                }else if(currentFragment instanceof BilleteIndividual){
                     // Detail, delete and add screens all go back to the cached list instance.
                     nextone = getBilletesComprados();
                }else if(currentFragment instanceof BilletesBorrar){
                     nextone = getBilletesComprados();
                } else if(currentFragment instanceof AddBillete){
                    nextone = getBilletesComprados();
                } else{
                    Log.i("VentaMovil", "TabBillete.goBack() No es posible que estemos aquí: currentFragment = " + (currentFragment != null ? currentFragment.getClass().getSimpleName(): " null") );
                }

                // nextone stays null on the list screen or an unknown screen, so the activity's
                // own back handling runs instead.
                if((getFragmentManager() != null) && (nextone != null)) {
                    getFragmentManager().beginTransaction()
                            .remove(currentFragment)
                            .add(R.id.fragment_container, nextone, nextone.getClass().getSimpleName())
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .commit();


                    currentFragment = nextone;
                } else{
                    ((TabsActivity) getActivity()).realOnBackPressed();
                }


            }
        }
    }

    /**
     * Hands the ticket to goToTab with tab index 0; what that tab does with it is decided there.
     */
    public void modifyBillete(Billete billete) {
        goToTab(0, billete);
    }
}
