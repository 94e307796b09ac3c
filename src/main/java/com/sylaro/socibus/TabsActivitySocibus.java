/*
 * Tabs activity that installs ValoresConfigurablesSocibus as the static CONFIGURACION and rebuilds
 * it on demand in getCONFIGURACION. onCreate only adds a log line after the inherited setup.
 */
package com.sylaro.socibus;

import android.os.Bundle;
import android.util.Log;

import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.ValoresConfigurables;

public class TabsActivitySocibus extends TabsActivity {
	static{
		System.out.println("Haciendo referencia estatica de clase TabsActivitySocibus");
		// Class initialization runs before any instance exists, so onCreate and the base class
		// code already see this configuration.
		CONFIGURACION=new ValoresConfigurablesSocibus();
		System.out.println("Haciendo referencia estatica de instancia TabsActivitySocibus");
	}
	
	public static ValoresConfigurables getCONFIGURACION(){
		if (CONFIGURACION==null) CONFIGURACION=new ValoresConfigurablesSocibus();
		return CONFIGURACION;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Socibus", "TabsActivity.onCreate TABS ACTIVITY EN Socibus");
	}

}
