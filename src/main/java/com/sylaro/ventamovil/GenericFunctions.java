/*
 * Adds fees or insurance to a ticket price using rates from a ConfigReply, and returns an
 * InfoGastos holding the total and the amount added. When config is null, both methods return the
 * bare price with zero added.
 */
package com.sylaro.ventamovil;

import android.util.Log;

import com.sylaro.ventamovil.server.serverObjects.ConfigReply;

public class GenericFunctions {
	public static InfoGastos importeConGastos(double importe, int nBilletes, ConfigReply config, boolean isModificarCompra, boolean isVuelta, boolean vueltaAbierta){
		double total = importe, sumgastos=0.0d;
		// Closing an open return during a modification is never charged a fee. This check runs
		// before config is read, so it holds even when config is null.
		boolean cerrandoVueltaAbierta = (isModificarCompra && vueltaAbierta);
		Log.i("VentaMovil", "GenericFunctions.importeConGastos() importe: "+importe +", isModificar: "+isModificarCompra +", isVuelta: "+isVuelta +", vueltaAbierta: "+vueltaAbierta + " - cerrandoVueltaAbierta:"+cerrandoVueltaAbierta);
		
		if(cerrandoVueltaAbierta){
			//no se añaden gastos
			return new InfoGastos(importe, 0);
		}
		if(config !=null){
			Log.i("VentaMovil", "GenericFunctions.importeConGastos() gastosCompra: "+config.getGastosCompra()+", gastosCierre: "+config.getGastosCierre()+", gastosModif: "+config.getGastosModificacion()+", gastosAnul: "+config.getGastosAnulacion());

			// A modification uses only the modification fee. A new purchase has fees when there is
			// a purchase fee, or when the return stays open and there is a closing fee.
			boolean hasGastos = (isModificarCompra) ? config.hasGastosModif() : (config.hasGastosCompra() || (vueltaAbierta && config.hasGastosCierre()));
			boolean gastosPorBillete=false, gastosGestionPorBilleteInclusoIdaYVuelta = false;

			// Fee type 0 turns fees off, 1 charges them once per operation, 2 per ticket, and 3
			// per ticket and doubled on a return trip. Any other value takes both flags from the
			// app-wide configuration.
			switch(config.getTipoTasa()){
			case 0:
				hasGastos = false;
				break;
			case 1:
				break;
			case 3:
				gastosGestionPorBilleteInclusoIdaYVuelta = true;
				// continúa: también por billete
			case 2:
				gastosPorBillete = true;
				break;
			default:
				// tipo no especificado: se usa la configuración por defecto
				gastosPorBillete = TabsActivity.getCONFIGURACION().gastosGestionPorBillete(); 
				gastosGestionPorBilleteInclusoIdaYVuelta = TabsActivity.getCONFIGURACION().gastosGestionPorBilleteInclusoIdaYVuelta();
				break;
			}
			
			if(hasGastos){
				// The closing fee applies only to a new purchase that leaves the return open.
				double gastosCierre = (!isModificarCompra && vueltaAbierta && config.hasGastosCierre()) ? config.getGastosCierreDouble() : 0;
				sumgastos = (isModificarCompra) 
						? config.getGastosModificacionDouble() : (config.getGastosCompraDouble() + gastosCierre); 
				Log.i("VentaMovil", "GenericFunctions.importeConGastos() gastosCierre: "+gastosCierre+", gastosPorBillete="+gastosPorBillete+", gastosGestionPorBilleteInclusoIdaYVuelta="+gastosGestionPorBilleteInclusoIdaYVuelta);
				if(gastosPorBillete){
					// Example: a fee of 1.5, 2 tickets, type 3 and isVuelta true give 2 * 1.5 * 2
					// = 6.
					sumgastos = nBilletes * sumgastos * ((gastosGestionPorBilleteInclusoIdaYVuelta && isVuelta) ? 2 : 1);
				}
				Log.i("VentaMovil", "GenericFunctions.importeConGastos() precio billetes: "+importe +"  + gastos: "+sumgastos);
				// The cap applies after the multiplication. With a cap of 5, the 6 above becomes
				// 5, so an importe of 20 yields total 25.
				if(config.hasGastosMaxOperacion() && sumgastos > config.getGastosMaxOperacionDouble()) {
					sumgastos = config.getGastosMaxOperacionDouble();
					Log.i("VentaMovil", "GenericFunctions.importeConGastos() gastos > maxoperacion, forzamos valor: "+sumgastos);
				}
				total = importe+sumgastos;
			}
		}
		return new InfoGastos(total, sumgastos);
	}
	
	/**
	 * Si estamos contratando seguro, al ser un nuevo billete, se añade a todos el precio normal del seguro independientemente de si estamos en vuelta abierta/cerrada 
	 */
	public static InfoGastos importeConSeguro(double importe, int nBilletes, ConfigReply config, boolean isModificarCompra, boolean conSeguro){
		double total = importe, sumgastos=0.0d;
		
		if(config !=null){
			Log.i("VentaMovil", "GenericFunctions.importeConSeguro() hasPrecioSeguro: "+config.hasPrecioSeguro()+", getPrecioSeguro: "+config.getPrecioSeguro());

			// Insurance is added only on a new purchase, with conSeguro set and an insurance price
			// configured.
			boolean hasservicioSeguro = (!isModificarCompra && conSeguro && config.hasPrecioSeguro());
			if(hasservicioSeguro){

				sumgastos = config.getImporteSeguro() * nBilletes; 

				Log.i("VentaMovil", "GenericFunctions.importeConGastos() precio billetes: "+importe +"  + seguro: "+sumgastos);
				total = importe+sumgastos;
			}
		}
		return new InfoGastos(total, sumgastos);
	}
	
	
	
	
	public static class InfoGastos{
		public final double total;
		public final double gastos;
		public InfoGastos(double t, double g){
			total = t;
			gastos = g;
		}
		/**
		 * True only when a strictly positive amount was added.
		 */
		public boolean hasGastos(){
			return (gastos>0);
		}
	}
}
