/*
 * Installs ValoresConfigurablesSocibus as the static CONFIGURACION when this class is first
 * initialized, and getCONFIGURACION builds a new one again if the field has become null.
 */
package com.sylaro.socibus;

import com.sylaro.ventamovil.SplashActivity;
import com.sylaro.ventamovil.ValoresConfigurables;

public class SplashActivitySocibus extends SplashActivity {
	static{
		System.out.println("Haciendo referencia estatica de clase SplashActivitySocibus");
		CONFIGURACION=new ValoresConfigurablesSocibus();
	}
	 
	public static ValoresConfigurables getCONFIGURACION(){
		if (CONFIGURACION==null) CONFIGURACION=new ValoresConfigurablesSocibus();
		return CONFIGURACION;
	}



}
