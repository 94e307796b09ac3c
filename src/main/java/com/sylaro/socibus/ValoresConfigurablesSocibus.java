/*
 * Configuration for the Socibus build. The constructor turns debug off, selects ServerTypes.Alex,
 * sets the service URL and sets cifrado true. The overrides fix the feature and display choices:
 * bicycle, seguro viaje and vuelta abierta enabled, at most 5 tickets, no gastos de gestión per
 * ticket, no colour change on selection and no condiciones text. TabsActivitySocibus is returned
 * as the tabs activity, while the four tab classes come from the base class.
 */
package com.sylaro.socibus;

import android.util.Log;

import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.ValoresConfigurables;
import com.sylaro.ventamovil.view.tabs.TabBillete;
import com.sylaro.ventamovil.view.tabs.TabCompras;
import com.sylaro.ventamovil.view.tabs.TabHorarios;
import com.sylaro.ventamovil.view.tabs.TabUsuario;

public class ValoresConfigurablesSocibus extends
		ValoresConfigurables {
	
	public ValoresConfigurablesSocibus(){
		// super() runs first, so the assignments below override whatever the base constructor set.
		super();
		Log.i("VentaMovil", "Creando ValoresconfigurablesSocibus");
		debug=false;
		serverType=ServerTypes.Alex;
		
		server="http://server.example:8480/serverJSON/service.asmx";
		cifrado=true;
	}
	
	@Override
	public String getServerAlexEnd() {
		return "Socibus";
	}
	
	
	@Override
	public String getServerPruebasReal() {
		// No value is supplied here for this build.
		return null;
	}
	
	@Override
	public boolean isBicicletaEnabled() {
		return true;
	}
	
	@Override
	public boolean isSeguroViajeEnabled() {
		return true;
	}
	@Override
	public Class<? extends TabsActivity> getTabsActivityClass() {
		return TabsActivitySocibus.class;
	}	
	
	/**
	 * These four tab getters return exactly what the base class returns.
	 */
	@Override
	public Class<? extends TabCompras> getTabComprasClass() {
		return super.getTabComprasClass();
	}

	@Override
	public Class<? extends TabHorarios> getTabHorariosClass() {
		return super.getTabHorariosClass();
	}

	@Override
	public Class<? extends TabBillete> getTabBilleteClass() {
		return super.getTabBilleteClass();
	}

	@Override
	public Class<? extends TabUsuario> getTabUsuarioClass() {
		return super.getTabUsuarioClass();
	}	
	
	@Override
	public boolean changeColorOnSelected() {
		return false;
	}
	
	 
	@Override
	public boolean showCondicionesEquipaje() {
		return false;
	}
	
	
	@Override
	public String getCondicionesResumenOnModificar() {
		// Empty text, consistent with getShowCondicionesResumenOnModificar returning false.
		return "";
	}
	
	@Override
	public boolean gastosGestionPorBillete() {
		return false;
	}
	
	@Override
	public boolean gastosGestionPorBilleteInclusoIdaYVuelta() {
		return false;
	}
	
	@Override
	public String getEmpresaName() {
		return "Autobuses Socibus";
	}
	
	@Override
	public boolean isDescuentoSeleccionadoPorDefecto() {		
		return false;
	}
	
	@Override
	public boolean getShowCondicionesResumenOnModificar() {
		return false;
	}
	
	@Override
	public boolean isVueltaAbiertaEnabled() {
		return true;
	}
	
	@Override
	public int getMaxNumBilletes() {
		// Caps a purchase at 5 tickets.
		return 5;
	}

}
