/*
 * Hosts the ticket-sale screens as four action-bar tabs (purchase, timetables, tickets and user
 * account) and swaps one fragment into the content area for whichever tab is selected. Each tab
 * has a TabListener that adds its fragment under a tag equal to an EachTab name on selection and
 * removes it on unselection. The back key is forwarded to the fragment of the selected tab, found
 * by turning the selected index into an EachTab name. Static fields hold the configuration and the
 * discount list, shared by every instance and read through static getters.
 */
package com.sylaro.ventamovil;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.sylaro.utils.NicePrinting;
import com.sylaro.ventamovil.model.Descuentos;
import com.sylaro.ventamovil.model.LogedUser;
import com.sylaro.ventamovil.view.tabs.TabBillete;
import com.sylaro.ventamovil.view.tabs.TabCompras;
import com.sylaro.ventamovil.view.tabs.TabHorarios;
import com.sylaro.ventamovil.view.tabs.TabUsuario;

import java.util.Calendar;

public class TabsActivity extends ParentActivity {
    /**
     * Never assigned in this class, yet onCreate dereferences it to get the purchase fragment
     * class and the debug flag, so it must be set before the first onCreate runs.
     */
    protected static ValoresConfigurables CONFIGURACION;

    static {
        Log.i("TabsActivity", "Haciendo referencia estatica de clase TabsActivity");
    }

    public static ValoresConfigurables getCONFIGURACION() {
        return CONFIGURACION;
    }

    /**
     * Static, so a discount array stored by one caller is seen by every instance until it is
     * replaced.
     */
    private static Descuentos[] descuentos;

    public static void setDescuentos(Descuentos[] d) {
        descuentos = d;
    }

    public static Descuentos[] getDescuentos() {
        return descuentos;
    }

    /**
     * The declaration order must match the order in which onCreate adds the tabs, because
     * onBackPressed turns the selected tab index into a constant with values()[index].
     */
    public enum EachTab {COMPRA, HORARIOS, BILLETE, USUARIO}

    public final static String MSG_PRODUCT = "msgPE_Product";
    /**
     * Stays empty unless the launching intent carries a string under "msgOrigenesJSON".
     */
    private String receivedOrigenes = "";

    /**
     * Starts as USUARIO and is replaced in onCreate by the intent's "msg_firstTab" extra if one is
     * present.
     */
    private EachTab theFirstTab;
    private Calendar lastUpdate;

    private TabListener<? extends TabCompras> compras;
    private TabListener<? extends TabHorarios> horarios;
    private TabListener<? extends TabBillete> billete;
    private TabListener<? extends TabUsuario> usuario;

    public TabsActivity() {
        Log.i("TabsActivity", "Haciendo referencia estatica de instancia TabsActivity");
        Log.i("TabsActivity", "VERSIÓN NUEVA YEEEHA!");
        theFirstTab = EachTab.USUARIO;
        lastUpdate = null;
    }

    /**
     * Binds one tab to one fragment class and tag; the tag is also the key onBackPressed and
     * onTabUnselected use with findFragmentByTag.
     */
    public static class TabListener<T extends ParentTabFragment> implements ActionBar.TabListener {
        private final TabsActivity myActivity;
        private final String myTag;
        private final Class<T> myClass;

        public TabListener(TabsActivity activity, String tag, Class<T> cls) {
            myActivity = activity;
            myTag = tag;
            myClass = cls;
        }

        /**
         * Passes the default shared preferences to LogedUser.getUserFromSharedMemory each time
         * before it looks up the fragment. A Bundle left on the tab as its tag becomes the
         * fragment's arguments, otherwise an empty Bundle is used.
         */
        @Override
        public void onTabSelected(Tab tab, FragmentTransaction ft) {
            if (myActivity != null && myActivity.getFragmentManager() != null) {
                SharedPreferences prefm = PreferenceManager.getDefaultSharedPreferences(myActivity);
                LogedUser.getUserFromSharedMemory(prefm);

                Fragment myFragment = myActivity.getFragmentManager().findFragmentByTag(myTag);
                Bundle b;
                if (tab.getTag() != null)
                    b = (Bundle) tab.getTag();
                else
                    b = new Bundle();
                // Clearing the tag makes the arguments single-use, so a later selection of the
                // same tab starts with an empty Bundle.
                tab.setTag(null);

                Log.i("TabsActivity", "Bundle de Tag era null?: " + (tab.getTag() == null));

                if (myFragment == null) {
                    Log.i("TabsActivity", "MYFRAGMENT ERA NULL");

                    myFragment = Fragment.instantiate(myActivity, myClass.getName(), b);
                    // A retained instance outlives a configuration change, which is why the else
                    // branch can find an existing fragment under the tag.
                    myFragment.setRetainInstance(true);
                    ft.add(android.R.id.content, myFragment, myTag);
                } else {
                    Log.i("TabsActivity", "MYFRAGMENT EXISTÍA, NO ERA NULL");
                    // Restored by the fragment manager after a configuration change, it is already added.
                    if (!myFragment.isAdded()) {
                        ft.add(android.R.id.content, myFragment, myTag);
                        // Arguments are replaced only when the existing fragment is being added
                        // again, not when it is still attached.
                        myFragment.setArguments(b);
                    }
                }
            }

        }

        /**
         * Removes the fragment from the transaction rather than hiding it, so a later selection
         * finds no fragment under the tag and builds a new one with fresh arguments.
         */
        @Override
        public void onTabUnselected(Tab tab, FragmentTransaction ft) {
            if (myActivity != null && myActivity.getFragmentManager() != null && myTag != null) {
                Fragment myFragment = myActivity.getFragmentManager().findFragmentByTag(myTag);
                if (myFragment != null) {
                    Log.i("TabsActivity", "detatching " + myTag);
                    // Only the user tab hides the soft keyboard, taking the window token from
                    // whichever view in its layout holds focus; with no focused view nothing is
                    // hidden.
                    if (myTag.equals("USUARIO")) {
                        if (myFragment.getView() != null) {
                            View target = myFragment.getView().findFocus();
                            if (target != null) {
                                InputMethodManager imm = (InputMethodManager) target.getContext().getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
                            }
                        }
                    }
                    ft.remove(myFragment);
                }
            }
        }

        /**
         * Selecting the current tab again does nothing.
         */
        @Override
        public void onTabReselected(Tab tab, FragmentTransaction ft) {
        }

    }

    /**
     * Builds the four tabs only when the action bar has none yet, then in debug mode shows the
     * screen size class as a toast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.tabsactivity);

        try {
            // A missing extras Bundle throws here and is caught, so the constructor defaults for
            // the first tab and the origins string stay in place.
            theFirstTab = (EachTab) getIntent().getExtras().getSerializable("msg_firstTab");
            receivedOrigenes = getIntent().getExtras().getString("msgOrigenesJSON");
        } catch (Exception e) {
            Log.e("TabsActivity", "Error obteniendo firsttab u orígenes " + e.getMessage());
        }

        // Only the purchase tab takes its fragment class from the configuration; the other three
        // tabs use fixed classes.
        compras = new TabListener<>(this, EachTab.COMPRA.name(), getCONFIGURACION().getTabComprasClass());
        horarios = new TabListener<TabHorarios>(this, EachTab.HORARIOS.name(), TabHorarios.class);
        billete = new TabListener<TabBillete>(this, EachTab.BILLETE.name(), TabBillete.class);
        usuario = new TabListener<TabUsuario>(this, EachTab.USUARIO.name(), TabUsuario.class);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {

            // The zero-count check stops tabs being added twice when this runs against an action
            // bar that already has them.
            if (actionBar.getTabCount() == 0) {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);

                setColorActionBar(actionBar);

                Tab tab1 = actionBar.newTab();
                tab1.setIcon(getResources().getDrawable(R.drawable.compra_action_bar));
                tab1.setTabListener(compras);

                Tab tab2 = actionBar.newTab();
                tab2.setIcon(getResources().getDrawable(R.drawable.horarios_action_bar));
                tab2.setTabListener(horarios);

                Tab tab3 = actionBar.newTab();
                tab3.setIcon(getResources().getDrawable(R.drawable.billetes_action_bar));
                tab3.setTabListener(billete);

                Tab tab4 = actionBar.newTab();
                tab4.setIcon(getResources().getDrawable(R.drawable.cuenta_action_bar));
                tab4.setTabListener(usuario);

                try {
                    // Only the tab equal to theFirstTab is added as selected. For example, with
                    // theFirstTab = BILLETE only the third addTab call passes true.
                    actionBar.addTab(tab1, isThisfirstTab(EachTab.COMPRA));
                    actionBar.addTab(tab2, isThisfirstTab(EachTab.HORARIOS));
                    actionBar.addTab(tab3, isThisfirstTab(EachTab.BILLETE));
                    actionBar.addTab(tab4, isThisfirstTab(EachTab.USUARIO));

                    addContentDescription(tab1, tab2, tab3, tab4);
                } catch (Exception e) {
                    Log.e("VentaMovil", "TabsActivity error añadiendo tabs " + e.getMessage());
                }
                isThisfirstTab(EachTab.USUARIO);

                // When an instance state is restored, the selection moves to the stored index;
                // Bundle.getInt returns 0 if the key is absent, which selects the purchase tab.
                if (savedInstanceState != null) {
                    int savedIndex = savedInstanceState.getInt("SAVED_INDEX");
                    Log.i("TabsActivity", "Saved instance index: " + savedIndex);
                    getActionBar().setSelectedNavigationItem(savedIndex);
                }
            }
        } else {
            Log.e("TabsActivity", "ERROR NO ACTION BAR getActionBar()==null");
            Log.e("TabsActivity", "ERROR NO ACTION BAR getActionBar()==null");
            Log.e("TabsActivity", "ERROR NO ACTION BAR getActionBar()==null");
        }

        if (CONFIGURACION.getDebug()) {
            int screenLayout = getResources().getConfiguration().screenLayout;
            // Masking keeps only the size bits of screenLayout, so the switch can compare against
            // the SCREENLAYOUT_SIZE constants.
            screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

            String toastMsg;
            switch (screenLayout) {
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    toastMsg = "X-Large screen";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    toastMsg = "Large screen";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    toastMsg = "Normal screen";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    toastMsg = "Small screen";
                    break;
                default:
                    toastMsg = "Screen size is neither  xlarge,large, normal or small";
            }

            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the custom action-bar background only on Ice Cream Sandwich or later; a failure is
     * logged with its stack trace instead of being thrown.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setColorActionBar(ActionBar actionBar) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Log.i("VentaMovil", "Configurando drawable personalizado en actionbar");
                actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_indicator_ab_actionbarstyle));
            } catch (Exception e) {
                Log.e("VentaMovil", "TabsActivity.setColorActionBar errro: " + e.getMessage());
                NicePrinting.printStackTraceToLog("VentaMovil", e);
            }
        }
    }

    /**
     * Gives each tab a spoken description for accessibility, built as "Pestaña de " plus the tab
     * name, on Ice Cream Sandwich or later only.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void addContentDescription(Tab tab1, Tab tab2, Tab tab3, Tab tab4) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            String description = "Pestaña de ";
            tab1.setContentDescription(description + "compra");
            tab2.setContentDescription(description + "horarios");
            tab3.setContentDescription(description + "billetes");
            tab4.setContentDescription(description + "usuario");
        }
    }

    public String getReceivedOrigenes() {
        return receivedOrigenes;
    }

    /**
     * equals returns false when theFirstTab is null, so in that case no tab is added as selected.
     */
    private boolean isThisfirstTab(EachTab t) {
        return t.equals(theFirstTab);
    }

    /**
     * Asks to confirm closing the session; "No" has no listener and only dismisses the dialog.
     */
    protected void showCloseAlertDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage("¿Está seguro de que desea cerrar la sesión?")
                .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Log.i("TabsActivity", "Pulsó YES --> Cerrar sesión");
                        // Calls the inherited back behaviour directly, so the tab delegation in
                        // this class's onBackPressed is skipped.
                        TabsActivity.super.onBackPressed();
                    }
                }).setNegativeButton(getResources().getString(R.string.no), null)
                .create();
        alertDialog.show();
    }

    /**
     * Exposes the inherited back behaviour without the tab delegation done by onBackPressed.
     */
    public void realOnBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sends the back key to the selected tab's fragment through ParentTabFragment.goBack, and
     * falls back to the inherited behaviour only when no such fragment is found.
     */
    @Override
    public void onBackPressed() {
        Log.i("TabsActivity", "onBackPressed - SelectedNavigationIndex: " + getActionBar().getSelectedNavigationIndex() + " - " + getActionBar().getSelectedTab().getText());
        if (getFragmentManager() != null) {
            // The selected index is mapped to a tag through the enum order. For example, index 2
            // gives BILLETE, the tag used by the tickets listener.
            Fragment f = getActionBar() != null ? getFragmentManager().findFragmentByTag(EachTab.values()[getActionBar().getSelectedNavigationIndex()].name()) : null;
            if (f != null) {
                ((ParentTabFragment) f).goBack();
            } else {
                realOnBackPressed();
            }
        } else {
            realOnBackPressed();
        }
    }

    /**
     * n is a tab position from 0 to 3, in the same order as EachTab.
     */
    public void goToTab(int n) {
        getActionBar().setSelectedNavigationItem(n);
    }

    /**
     * Returning false keeps the options menu from being shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * onCompra and the three handlers below it only log their own names.
     */
    public void onCompra(View v) {
        Log.i("TabsActivity", "onCompra");
    }

    public void onMapa(View v) {
        Log.i("TabsActivity", "onMapa");
    }

    public void onOferta(View v) {
        Log.i("TabsActivity", "onOferta");
    }

    public void onHistorial(View v) {
        Log.i("TabsActivity", "onHistorial");
    }

    /**
     * Held per instance and null until a caller sets it; the constructor resets it to null.
     */
    public void setLastUpdate(Calendar date) {
        lastUpdate = date;
    }

    public Calendar getLastUpdate() {
        return lastUpdate;
    }
}
