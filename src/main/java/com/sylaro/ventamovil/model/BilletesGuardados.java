package com.sylaro.ventamovil.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sylaro.utils.MyJSONParser;
import com.sylaro.utils.NicePrinting;
import com.sylaro.ventamovil.server.MyHandler;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BilletesGuardados implements Serializable{
	
	public static final String STORED_BILLETES = "shared_info_billetes";
	private static final long serialVersionUID = -4251678304256320937L;

	public Billete[] billetes;
	public Billete[] billetesPasados;
	public Billete[] billetesAbiertos;
	public Billete[] billetesPendientes;	

	
	/**
	 * Returns null when nothing is stored, the stored text is "null", or parsing fails. Otherwise
	 * the views are already split for the current user.
	 */
	public static BilletesGuardados retrieveBilletesFromMemory(Context context) {	
		
		//Sacar los billetes de la memoria
		SharedPreferences prefm = PreferenceManager.getDefaultSharedPreferences(context);
		String billetesText = "null";
		if (prefm.contains(BilletesGuardados.STORED_BILLETES))
			billetesText = prefm.getString(BilletesGuardados.STORED_BILLETES, "null");
		BilletesGuardados billetesGuardados = null;
		
		MyHandler.truncateLog("BilletesGuardados", "Leyendo de memoria:: "+billetesText);
		
		if (billetesText.equals("null")){
			Log.i("BilletesGuardados", "No hay información de billetes guardados");
		}
		else{
			try {
				billetesGuardados = MyJSONParser.populateObjectFromJSON(BilletesGuardados.class, new JSONObject(billetesText));
				if (billetesGuardados!=null){
					// Only billetes is fully stored, because pending and past are cleared before
					// saving. The views are rebuilt here.
					billetesGuardados.sortList(null);
				}else
					Log.e("BilletesGuardados", "El objeto billetesGuardados obtenido es nulo");

			} catch (JSONException e) {
				Log.e("BilletesGuardados", "Error JSON obteniendo billetes almacenados: "+e.getMessage());
			} catch (Exception e) {
				Log.e("BilletesGuardados", "Error obteniendo billetes almacenados: "+e.getMessage());
				NicePrinting.printStackTraceToLog("BilletesGuardados", e);
			}
		}
			
		return billetesGuardados;
	}
	
	/**
	 * Throws NullPointerException when nothing is stored, since retrieveBilletesFromMemory then
	 * returns null.
	 */
	public static void deleteBilleteFromMemory(Billete[] billetes, Context context){
		BilletesGuardados billetesStored = BilletesGuardados.retrieveBilletesFromMemory(context);
		billetesStored.deleteBilletes(billetes);
		billetesStored.storeBilletesToMemory(context);

	}
	
	/**
	 * Removes every stored ticket with the same NUMREF and BIL, whatever its user. Only billetes
	 * changes; the views are rebuilt when storing.
	 */
	protected void deleteBilletes(Billete[] billetesBorrar){
		Log.i("BilletesGuardados", "Vamos a borrar "+billetesBorrar.length+" - Había "+this.billetes.length);
		ArrayList<Billete> listBilletes = new ArrayList<Billete>(Arrays.asList(this.billetes));
		ListIterator<Billete> li;
		for (Billete b : billetesBorrar) {
			li = listBilletes.listIterator();
			while (li.hasNext()){
				Billete aux = li.next();
				if (aux.compareRefAndNum(b)){
					li.remove();
				}				
			}
		}
		this.billetes = listBilletes.toArray(new Billete[0]);
		Log.i("BilletesGuardados", "Tras borrar tenemos: "+this.billetes.length);
	}
	
	public void storeBilletesToMemory(Context context){
		//Guardar en la memoria para próximos accesos
		SharedPreferences prefm = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefm.edit();
		
		MyJSONParser.setPrivacyLevel(0);
		
		// Cleared so they are not written, while abiertos still is. sortList at the end rebuilds
		// all three views.
		this.billetesPendientes = null;
		this.billetesPasados = null;		
		JSONObject billetesJSON = MyJSONParser.parseObjectToJSONClass(this);
		
		Log.i("Resumen", "Guardando en editor: "+billetesJSON.toString());
		
		editor.putString(BilletesGuardados.STORED_BILLETES, billetesJSON.toString());
		// commit writes synchronously, so the data is on disk when this returns.
		editor.commit();
		this.sortList(null);
	}
	

	public BilletesGuardados(){}//Json serial constructor

	
	public BilletesGuardados(Billete[] billetes,
							Context context){
		
		//Obtener billetes guardados
		BilletesGuardados billetesAnteriores = BilletesGuardados.retrieveBilletesFromMemory(context);
		
		if (billetesAnteriores != null){
			Log.i("BilletesGuardados", "Había Billetes guardados en memoria: "+(billetesAnteriores.billetes!=null?billetesAnteriores.billetes.length:0));
			
			//Combinarlos: Pasarlos por la criba anterior, añadir los del servidor, y por último ordenar
			combineFromArchive(billetesAnteriores.billetes, billetes);
		}
		else{
			Log.i("BilletesGuardados", "NO Había guardados");
			//Sólo los del servidor, procesarlos
			combineFromArchive(null, billetes);
		}			
	}
	
	
	//Conserva los billetes guardados de otros usuarios, añade los nuevos y ordena
	private void combineFromArchive(Billete[] oldBilletes, 
									Billete[] newBilletes){
		// When logged in, this user's old tickets are dropped because the server list replaces
		// them. Logged out, all old tickets stay. Nothing is deduplicated, and a null IDU on an
		// old ticket throws.
		ArrayList<Billete> aux = new ArrayList<Billete>();
			if (oldBilletes!=null){
				if (!LogedUser.isLogedIn())
					aux.addAll(Arrays.asList(oldBilletes));
				else{
					for (Billete b : oldBilletes) {

						if (!b.IDU.equals(LogedUser.getUser().getUserID()))
							aux.add(b);
					}					
				}
			}
		if (newBilletes != null)
			aux.addAll(Arrays.asList(newBilletes));
		sortList(aux);
	}
	
	public boolean hayPendientes(){
		return billetesPendientes!=null && billetesPendientes.length > 0; 
	}
	public boolean hayPasados(){
		return billetesPasados!=null && billetesPasados.length > 0; 
	}
	public boolean hayAbiertos(){
		return billetesAbiertos!=null && billetesAbiertos.length > 0; 
	}
	
	public void updateServerBilletes(Billete[] serverbilletes){
		this.billetes = serverbilletes;
	}
	
	//Reparte los billetes del usuario actual en abiertos, pasados y pendientes
	private void sortList(ArrayList<Billete> preSortedList){
		ListIterator<Billete> li;
		
		//Sacar una lista con todos los billetes de tu usuario
		if (preSortedList!=null){
			// A given list replaces billetes; null rebuilds the views from the current billetes.
			this.billetes = preSortedList.toArray(new Billete[0]);
		}
		else //inicialización
			preSortedList= new ArrayList<Billete>(Arrays.asList(this.billetes));
		
		//Nulificar las listas que se consultan
		billetesPasados = null;
		billetesAbiertos = null;
		billetesPendientes = null;
		
		ArrayList<Billete> userBil = new ArrayList<Billete>();
		li = preSortedList.listIterator();
		while (li.hasNext()){
			Billete aux = li.next();
			
			// Logged in keeps only tickets with the user's ID, while logged out keeps only IDU
			// "0". Logged out, a null IDU throws.
			if (LogedUser.isLogedIn()){
				if(LogedUser.getUser().getUserID().equals(aux.IDU))//Si está logeado, añadir los del usuario logado
					userBil.add(aux);
			}
			else
				if (aux.IDU.equals("0"))//Si no está logeado
					userBil.add(aux);
		}
		//Si está vacía, salir 
		if (userBil.size()>0){
			//Hay billetes por mostrar, ordenarlos
			Collections.sort(userBil);
		}
		else{
			//No hay billetes del usuario, salir
			Log.i("BilletesGuardados", "Hay un total de "+this.billetes.length+" billetes almacenados, pero ninguno de este usuario");
			return;
		}
		
		//Buscar el indice de billetes abiertos
		Date fechalimiteAbiertos = null;
		try {
			fechalimiteAbiertos = (new SimpleDateFormat("yyyyMMdd")).parse("19010202");
			Log.i("BilletesGuardados", "Fecha límite para billetes abiertos: "+fechalimiteAbiertos);
		} catch (Exception e) {
			Log.w("VentaMovil", "Error parseando fecha para límite de billetes abiertos:  "+e.getMessage());
		}
		
		//Esto para buscar la fecha de los billetes pasados
		li = userBil.listIterator();
		Date today = new Date();
		Billete aux = null;
		Billete billeteLimiteAbiertos = null;
		Billete billeteLimiteToday = null; //primer billete que no pertenece ni a abiertos ni a pasados (null si no lo hay)
		
		Log.i("BilletesGuardados", "Fecha límite para billetes pasados/pendientes: "+today);

		// Relies on the sort by arrival: tickets before the cutoff come first, so the last of them
		// ends abiertos. The loop stops at the first arrival after now.
		while (li.hasNext()){
			
			aux = li.next();
			//Comprueba si la fecha entra dentro de la lista de abiertos
			if (null != fechalimiteAbiertos){
				try {					
					if (aux.getFinalDate().before(fechalimiteAbiertos)){
						billeteLimiteAbiertos = aux;
						continue;
					}
				} catch (ParseException e) {
					Log.e("BilletesGuardados", "Error obteniendo fecha  abiertos "+e.getMessage());
				}
			}
			//Si llega hasta aquí significa que este billete ha cruzado los límites de abiertos
			try {
					if (aux.getFinalDate().after(today)){
						billeteLimiteToday = aux;
						break;
					} 
				} catch (ParseException e) {
					Log.e("BilletesGuardados", "Error obteniendo fecha pasados "+e.getMessage());
				}
		}
		
		// Example: sorted [A1, A2, P1, F1, F2] with A* before the cutoff and F1 first after now
		// gives abiertos [0,2), pasados [2,3) and pendientes [3,5).
		int indexAbiertos=0;
		Log.i("BilletesGuardados", "billeteLimiteAbiertos: "+billeteLimiteAbiertos);
		if (billeteLimiteAbiertos!=null){
			//indexAbiertos obtiene el tope de abiertos
			indexAbiertos= userBil.indexOf(billeteLimiteAbiertos)+1;
			
			if (indexAbiertos>0){
				this.billetesAbiertos = userBil.subList(0, indexAbiertos).toArray(new Billete[0]);
			}
		}
		
		int index = (billeteLimiteToday != null) ? userBil.indexOf(billeteLimiteToday) : userBil.size();
		
		if (index > indexAbiertos){
			//Se añaden los pasados (pueden ser 0)
			this.billetesPasados = userBil.subList(indexAbiertos,index).toArray(new Billete[0]);
		}
		if (index < userBil.size()){
			//Se añaden los pendientes
			this.billetesPendientes = userBil.subList(index, userBil.size()).toArray(new Billete[0]);
		}
		
		Log.i("BilletesGuardados", "IndexAbiertos: "+indexAbiertos+" - IndexPasados: "+index+", UserBil: "+userBil.size()+", (StoredBill: "+this.billetes.length+") - Pasados: "+(this.billetesPasados != null?this.billetesPasados.length:0)+" - Pendientes: "+(this.billetesPendientes!=null?this.billetesPendientes.length:0)+" - Abiertos: "+(this.billetesAbiertos!=null?this.billetesAbiertos.length:0));
	}

	//Elimina el billete pendiente del índice indicado
	public void delete(int preseleccionado) {
		
		 if (preseleccionado == 0){
			 //cabeza
			 billetesPendientes = Arrays.copyOfRange(billetesPendientes, 1, billetesPendientes.length);				
		}
		 else if(preseleccionado == billetesPendientes.length-1){
			//cola
			billetesPendientes = Arrays.copyOfRange(billetesPendientes,0,billetesPendientes.length-1);
		}
		 else{
		 	//es del medio, hay que hacerlo más complicado :S
			 ArrayList<Billete> aux = new ArrayList<Billete>(Arrays.asList(billetesPendientes));
			 aux.remove(preseleccionado);
			 billetesPendientes = aux.toArray(new Billete[0]);
		 }
		
	}
	
	
}
