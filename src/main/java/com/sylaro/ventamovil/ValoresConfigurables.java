/*
 * Describes one deployment of the app: subclasses supply the company name, feature switches,
 * ticket limits and server suffixes, and they may replace the purchase fragment class. getServer
 * picks the service URL from the debug flag and serverType, and returns the server field whenever
 * debug is off. The protected defaults are meant to be overwritten by subclasses.
 */
package com.sylaro.ventamovil;

import android.util.Log;

import com.sylaro.ventamovil.view.tabs.TabBillete;
import com.sylaro.ventamovil.view.tabs.TabCompras;
import com.sylaro.ventamovil.view.tabs.TabHorarios;
import com.sylaro.ventamovil.view.tabs.TabUsuario;

public abstract class ValoresConfigurables {

    public abstract String getEmpresaName();

    public boolean changeColorOnSelected() {
        return true;
    }

    /**
     * TabsActivity calls only getTabComprasClass among the tab-class getters; the other three
     * getters are not read by TabsActivity.
     */
    public abstract Class<? extends TabsActivity> getTabsActivityClass();

    public abstract int getMaxNumBilletes();

    public abstract boolean showCondicionesEquipaje();

    public abstract boolean isVueltaAbiertaEnabled();

    public abstract boolean isSeguroViajeEnabled();

    public abstract boolean isDescuentoSeleccionadoPorDefecto();

    public abstract boolean gastosGestionPorBillete();

    public abstract boolean gastosGestionPorBilleteInclusoIdaYVuelta();

    public abstract boolean getShowCondicionesResumenOnModificar();

    public abstract String getCondicionesResumenOnModificar();

    public abstract boolean isBicicletaEnabled();


    /**
     * Returns the empty nested subclass by default, so subclasses override this to give the
     * purchase tab their own fragment.
     */
    public Class<? extends TabCompras> getTabComprasClass() {
        return ComprassExtended.class;
    }

    public Class<? extends TabHorarios> getTabHorariosClass() {
        return TabHorarios.class;
    }

    public Class<? extends TabBillete> getTabBilleteClass() {
        return TabBillete.class;
    }

    public Class<? extends TabUsuario> getTabUsuarioClass() {
        return TabUsuario.class;
    }

    public enum ServerTypes {
        Real, Pruebas240, Alex, PruebasReal;
    }

    /**
     * Debug is on by default, so getServer goes through the serverType switch unless a subclass
     * turns debug off.
     */
    protected ServerTypes serverType = ServerTypes.Real;
    protected String name = "";
    protected boolean debug = true;
    protected boolean cifrado = true;
    protected String server = "";

    /**
     * With debug off, serverType is ignored and the server field is returned. With debug on, each
     * server type picks its own URL: Pruebas240 gives a fixed test address, one type appends
     * getServerAlexEnd to a fixed base, PruebasReal asks the subclass, and Real falls through to
     * the server field.
     */
    public String getServer() {
        String ret;
        if (!debug)
            ret = getServerValue();
        else {
            Log.i("VentaMovil", "ValoresConfigurables.getServer() --> modo DEBUG - " + serverType);
            switch (serverType) {
                case Pruebas240:
                    ret = getServerPruebas();
                    break;
                case Alex:
                    ret = getServerAlex();
                    break;
                case PruebasReal:
                    ret = getServerPruebasReal();
                    break;
                case Real:
                default:
                    ret = getServerValue();
                    break;
            }
        }
        return ret;
    }

    private String getServerAlex() {
        return "http://192.168.1.69/serverJson" + getServerAlexEnd() + "/service.asmx";
    }

    private String getServerPruebas() {
        return "http://192.168.1.240/serverJSONPruebas/service.asmx";
    }

    private String getServerValue() {
        return server;
    }

    public abstract String getServerAlexEnd();

    public abstract String getServerPruebasReal();

    public boolean getDebug() {
        return debug;
    }

    public boolean getCifrado() {
        return cifrado;
    }

    /**
     * These card getters return fixed strings and do not check the debug flag.
     */
    public String getTarjetaNumDebug() {
        return "4548812049400004";
    }

    public String getTarjetaCCVDebug() {
        return "123";
    }

    public String getTarjetaCaducidadMesDebug() {
        return "12";
    }

    public String getTarjetaCaducidadAnnoDebug() {
        return "17";
    }

    /**
     * Static and public, so Fragment.instantiate can create it by class name through its implicit
     * no-argument constructor.
     */
    public static class ComprassExtended extends TabCompras {

    }
}
