/*
 * Turns a server error code, given as text, into a Spanish message for the user. A null code and
 * text that is not an integer get generic messages, and known numbers map to fixed texts through a
 * switch. Any other number falls to a default that repeats the code.
 */
package com.sylaro.ventamovil.server;

import com.sylaro.utils.NicePrinting;

/**
 * Esta clase contiene todos los códigos de error, el significado de estos y 
 * los mensajes y métodos que pueden utilizarse para comunicarselo al usuario
 */

public class ErrorCodes {

	/**
	 * Template whose %s names the legs without free seats; codes 2000, 2001 and 2003 fill it with
	 * the outbound leg, the return leg, or both.
	 */
	private static String ERRORPLAZAS = "No hay plazas disponibles para la fecha seleccionada %s. Revisamos diariamente la ocupación de nuestros servicios. Si la fecha de su viaje no está próxima compruebe más tarde la disponibilidad.";
	
	
	
				
	public static String getErrorStringForCode(String errorCode) {
		String errorString = "";
		// A null code returns at once, before parsing, so it never reaches the switch.
		if (errorCode == null) {
			return "Error indeterminado comunicando con el servidor.";
		}
		// Parsing failures return early, so 0 reaches the switch only from a real "0".
		int intCode = 0;
		try {
			// Integer.parseInt accepts an optional sign and leading zeros, so "02000" maps like
			// "2000"; spaces or letters throw.
			intCode = Integer.parseInt(errorCode);
		} catch(Exception e) {
			// A code such as "abc" is logged and returns the generic message with "abc" appended.
			NicePrinting.printExceptionToLog("VentaMovil", e , "Error parseando errorcode: " + errorCode, NicePrinting.LogType.Error);
			return "Error indeterminado de comunicación con el servidor. " + errorCode;
		}
		// Codes 1000–1001 concern login and email lookup, 2000–2003 seat availability, 3001–3010
		// the purchase in progress, 3100–3105 user registration and update, 3201–3202 discounts,
		// 4000–4004 retrieval and purchase records, and 5000–5004 ticket lookup.
		switch(intCode) {			
			// Code 0 is the success case and still returns a text.
			case 0		:	errorString = "Todo ok."; break;
			case 1000	:	errorString = "El usuario o la contraseña no son válidos o el acceso está restringido, por favor inténtelo de nuevo."; break;
			case 1001	:	errorString = "No se encuentra el email especificado. Por favor compruebe su email y vuelva a intentarlo."; break;
			case 2000	:	errorString = String.format(ERRORPLAZAS,"en el viaje de ida"); break;
			case 2001	:	errorString = String.format(ERRORPLAZAS,"en el viaje de vuelta"); break;
			case 2002	:	errorString = "Cambie la fecha o tipo de vuelta. Hay disponibles tanto servicios de ida como servicios de vuelta para el trayecto y fecha seleccionados. Pero no existe combinación válida para ir y volver el mismo día. Cambie la fecha de vuelta."; break;
			case 2003	:	errorString = String.format(ERRORPLAZAS,"ni en el viaje de ida ni en el de vuelta"); break;
			// 3001 has no break and falls through, sharing the 3002 text; 3009 with 3010 and 5002
			// with 5003 pair up the same way.
			case 3001	: 
			case 3002	:	errorString = "Uno de los servicios seleccionados ya no está disponible. Por favor cambie su selección."; break;
			case 3003	:	errorString = "Plazas seleccionadas ya no existen. Probablemente se ha cambiado el tipo de autobús. Se han autoseleleccionado nuevas plazas lo más próximas posible a las anteriores. Por favor compruebe las plazas y vuelva a intentarlo."; break;
			case 3004	:	errorString = "Ocupación máxima de autobus alcanzada. Por favor seleccione otro servicio."; break;
			case 3005	:	errorString = "Plazas seleccionadas han sido vendidas. Se han autoseleleccionado nuevas plazas lo más próximas posible a las anteriores. Por favor compruebe las plazas y vuelva a intentarlo."; break;
			case 3006	:	errorString = "imposible."; break;
			case 3007	:	errorString = "No hay crédito suficiente para realizar la operación. Por favor seleccione pagar con tarjeta de crédito. Gracias."; break;
			case 3008	: 	errorString = "Dirección IP cambiada. Debe iniciar la compra desde el principio. Gracias."; break;
			case 3009	: 
			case 3010	:	errorString = "Debe iniciar la compra desde el principio. Gracias."; break;
			
			case 3100	:	errorString = "El nombre de usuario no es válido. El usuario ya existe, por favor seleccione otro nombre de usuario y vuelva a intentarlo."; break;
			case 3101	:	errorString = "Se ha producido un error al intentar registrar el nuevo usuario. Por favor espere unos instantes y vuelva a intentarlo."; break;
			case 3102	:	errorString = "Se ha producido un error al intentar actualizar los datos de usuario. Por favor espere unos instantes y vuelva a intentarlo."; break;
			case 3103	:	errorString = "Se ha producido un grave error al intentar actualizar los datos de usuario. Por favor espere unos instantes y vuelva a intentarlo."; break;
			case 3104	:	errorString = "Se ha producido un error con el usuario. Por favor espere unos instantes y vuelva a intentarlo."; break;
			case 3105	:	errorString = "El email de usuario no es válido. El email ya está asociado a otro usuario, por favor seleccione otro email y vuelva a intentarlo"; break;
			
			case 3201	:	errorString = "Formato de fecha incorrecto. Por favor introduzca las fechas con formato: dd/mm/aaaa."; break;
			case 3202	:	errorString = "No tiene derecho a descuento con esos datos. Por favor compruebe que ha introducido las fechas correctamente."; break;
			case 4000	:	errorString = "No se ha podido recuperar la información. Por favor espere unos instantes y vuelva a intentarlo."; break;
			case 4001	:	errorString = "Operación no permitida. Su operación ha sido registrada y notificada. Gracias."; break;
			case 4002	:	errorString = "Error al realizar el registro de la compra. Por favor espere unos instantes y vuelva a intentarlo."; break;
			case 4004	:	errorString = "Ocupación máxima de bicicletas alcanzada en el autobús. Por favor seleccione otro servicio."; break;
			case 5000	:	errorString = "No se ha encontrado la referencia. Compruebe que ha introducido el nº de billete correctamente y que no está anulado."; break;
			case 5001	:	errorString = "No tiene acceso a este billete. Acuda a la agencia en la que lo compra. Gracias"; break;
			case 5002	: 
			case 5003	:	errorString = "No tiene acceso a este billete. Esta agencia no ha emitido este billete y no tiene acceso al mismo. Acceda como un usuario particular a través del apartado de la web 'Compra de Billetes'."; break;
			case 5004	:	errorString = "En este momento no dispone de billetes comprados."; break;
			// Unlisted numbers, including negatives and gaps like 3000 or 4003, return this text
			// with the code appended, so "9999" gives "Imposible continuar con la operación.
			// 9999".
			default 	: 	errorString = "Imposible continuar con la operación. " + errorCode;							
		}		
		return errorString; 
	}
}
