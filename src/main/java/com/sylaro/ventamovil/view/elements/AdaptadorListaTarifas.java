/*
 * A list adapter that shows one editable row per traveller on a ticket purchase, with the tariff,
 * excess luggage, optional bicycle places for the outward and return legs, and, for some tariffs,
 * a document and a date. Each row is backed by an InfoTarifas object in the shared list, which row
 * listeners and the luggage dialog change in place. The dialog then calls notifyDataSetChanged to
 * redraw the rows. Callers set the trip flags and bicycle availability, and may call
 * blockDiscounts, before rows are built, because getView reads that state each time it builds a
 * row. Rows are editable only when the parent fragment is a TarifasEquipaje.
 */
package com.sylaro.ventamovil.view.elements;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.server.serverObjects.BiciReply;
import com.sylaro.ventamovil.view.compra.TarifasEquipaje;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;

public class AdaptadorListaTarifas extends ArrayAdapter<AdaptadorListaTarifas.InfoTarifas> {
	private static final String mensajeBicicletaOK = "Si transporta una bicicleta, deberá empaquetarla con la rueda delantera desmontada de manera que ocupe el menor espacio posible.";
	private static final String mensajeBicicletaErr = "Se ha superado el máximo espacio disponible para transporte de bicicletas en este trayecto.";
	private ArrayList<InfoTarifas> datos;
	private Activity context;
	private String[] listaDescuentos={"Sin descuento"};
	/**
	 * Set to false by blockDiscounts. Rows built afterwards get no tariff click or bicycle
	 * listeners, so those choices stay as they are.
	 */
	private boolean discountListener=true;
	/**
	 * Source of the message bar used by the bicycle checks. When it is a TarifasEquipaje, it also
	 * opens the calendar and the tariff list.
	 */
	private InsideParentFragment parentContainer;
	/**
	 * isVuelta marks a return trip and isVueltaAbierta marks an open return. Only a return that is
	 * not open shows a separate return-bicycle section.
	 */
	private boolean isVuelta = false;
	private boolean isVueltaAbierta=false;
	/**
	 * Bicycle price and remaining places per leg, as given to setBicisInfo. Null means nothing has
	 * been supplied for that leg.
	 */
	private BiciReply biciIda;
	private BiciReply biciVuelta;
	private boolean isTarifas=true;

	/**
	 * The state of one traveller's row. It is kept in the adapter's list and edited in place by
	 * the row views and the luggage dialog.
	 */
	public static class InfoTarifas implements Serializable {
		private static final long serialVersionUID = 1L;
		private int tarifaPosition; 
		private boolean bicicletaIda=false;
		private boolean bicicletaVuelta=false;
		/**
		 * "0" means no tariff has been chosen. With that code, isOK needs no document or date and
		 * getView hides both fields.
		 */
		private String tarifaCode="0";
		private String documento="";
		private int nbultos=0;
		public String tarifaTexto="Seleccione tarifa";
		private Date fecha;
		private String documentoHint="Documento";
		private String fechaHint="Fecha";
		private boolean seleccionado=false;

		public InfoTarifas(){
		}

		@Override
		public String toString(){
			// Counts the bicycles booked for this traveller, 0 to 2, one per leg.
			int numBicis=0;
			numBicis = (bicicletaIda==true? numBicis+1:numBicis);
			numBicis = (bicicletaVuelta==true? numBicis+1:numBicis);
			return "InfoTarifas: " + tarifaTexto + "(" + tarifaCode + ") pos: " + tarifaPosition + ", Bicis: "+numBicis;
		}

		public boolean isSeleccionado(){
			return seleccionado;
		}

		public void setTarifaPosition(int position){
			this.tarifaPosition = position;
		}

		public int getTarifaPosition(){
			return this.tarifaPosition;
		}

		public String getEquipaje(){
			// Example: nbultos 2 gives "Exceso Equipaje: 2"; nbultos 0 gives "Exceso Equipaje:
			// No".
			return this.nbultos==0?"Exceso Equipaje: No":"Exceso Equipaje: " + this.nbultos;
		}

		public InfoTarifas(String tarifa, int nbultos,boolean bicicletaIda, boolean bicicletaVuelta) {
			this();
			Log.i("VentaMovil", "AdaptadorListaTarifas$InfoTarifas constructor - tarifa: " + tarifa);
			this.setTarifa(tarifa);
			this.setNBultos(nbultos);
			this.setBicicletaIda(bicicletaIda);
			this.setBicicletaVuelta(bicicletaVuelta);
		}

		/**
		 * A row is valid only once a tariff has been set. The row is then valid when no document
		 * and date are required, that is when the code is "0" or either hint is null or empty.
		 * Otherwise it is valid only when the document is non-empty and a date is set. Example:
		 * code "5" with both hints set, a document but no date, gives false.
		 */
		public boolean isOK(){
			boolean ok=false;
			if (seleccionado) {
				if (tarifaCode.equals("0") || documentoHint==null || documentoHint.isEmpty() ||
						fechaHint==null || fechaHint.isEmpty())
					ok=true;
				else {
					if (!documento.isEmpty() && fecha != null)
						ok = true;
				}
			}

			return ok;
		}

		public boolean isBicicletaIda() {
			return bicicletaIda;
		}

		public boolean isBicicletaVuelta() {
			return bicicletaVuelta;
		}

		public void setBicicletaIda(boolean bicicleta) {
			Log.i("AdaptadorListaTairfas", "setbicilcetaida "+bicicleta);
			this.bicicletaIda = bicicleta;
		}

		public void setBicicletaVuelta(boolean bicicleta) {
			Log.i("AdaptadorListaTairfas", "setbicilcetavuelta "+bicicleta);
			this.bicicletaVuelta = bicicleta;
		}

		public void setNBultos(int equipaje) {
			this.nbultos = equipaje;
		}
		public int getNBultos() {
			return this.nbultos;
		}
		
		public String getTarifa(){
			return this.tarifaCode;
		}
		
		/**
		 * Any call marks the row as selected, including a call with "0" and the call from the
		 * four-argument constructor. This is the only way isOK can return true.
		 */
		public void setTarifa(String code){
			seleccionado=true;
			this.tarifaCode=code;
		}
		
		public String getDocumento(){
			return this.documento;
		}

		public void setDocumentoHint(String text){
			this.documentoHint=text;
		}
		public String getDocumentoHint(){
			return this.documentoHint;
		}
		public void setFechaHint(String text){
			this.fechaHint=text;
		}
		public String getFechaHint(){
			return this.fechaHint;
		}

		public void setDocumento(String documento){
			this.documento=documento;
		}
		
		public String getFechaForTarifas(){
			// A date shown in the row, such as a weekday name followed by dd/MM/yy. The weekday
			// name follows the device locale. A missing date gives an empty string.
			return fecha==null ? "" : (String) DateFormat.format("EEEE, dd/MM/yy", fecha);
		}

		
		public void setFecha(Date fecha){
			this.fecha=fecha;
		}
		
		public String getFechaForServer(){
			// The same date as eight digits, year first, as sent to the server. A missing date
			// gives an empty string.
			return fecha==null ? "" : (String) DateFormat.format("yyyyMMdd", fecha);
		}
		
		/**
		 * A null or empty input leaves the current date unchanged, while input that does not parse
		 * clears it.
		 */
		public void setFechaFromServer(String dtofecha){
			if (dtofecha!=null && !dtofecha.isEmpty()) {
				try {
					fecha = new SimpleDateFormat("yyyyMMdd").parse(dtofecha);
				} catch (ParseException e) {
					fecha = null;
					Log.e("VentaMovil", "AdaptadorListaTarifas ParseException "+dtofecha+": "+e.getMessage());
				}
			}
		}
		
		/**
		 * Server flags: "1" when a bicycle is booked for the leg, otherwise "0".
		 */
		public String getBiciIdaForServer(){
			return bicicletaIda?"1":"0";
		}

		public String getBiciVueltaForServer(){
			return bicicletaVuelta?"1":"0";
		}
	}
	
	public AdaptadorListaTarifas(Activity context, ArrayList<InfoTarifas> datos, InsideParentFragment parentContainer){
		super(context, R.layout.listitem_tarifas_equipaje, datos);
		this.datos = datos;
		this.context = context;
		this.parentContainer=parentContainer;
		// Decided once here. Any other parent type makes every row read-only in getView.
		this.isTarifas=parentContainer instanceof TarifasEquipaje;
		Log.i("VentaMovil", "AdaptadorListaTarifas constructor() - ArrayList<InfoTarifas> length: "+datos.size());
	}
	
	/**
	 * Affects only rows built after this call. Listeners already attached to existing rows stay in
	 * place.
	 */
	public void blockDiscounts(){
		this.discountListener=false;
	}
	
	public View getView(int position,View convertView,ViewGroup parent){
		Log.i("VentaMovil", "AdaptadorListaTarifas getView "+position);
		LayoutInflater inflater =context.getLayoutInflater();
		// Each call inflates a new row and a new holder without using convertView, so every
		// listener below belongs to this one row and position.
		View item=inflater.inflate(R.layout.listitem_tarifas_equipaje, null);
		final AdaptadorListaTarifas.ViewHolderTarifas holder=new AdaptadorListaTarifas.ViewHolderTarifas();
		holder.titulo=(TextView)item.findViewById(R.id.textViewTarifasViajero);
		holder.tarifa=(TextView)item.findViewById(R.id.textViewTarifasTarifa);
		holder.equipaje=(TextView)item.findViewById(R.id.textViewTarifasEquipaje);
		holder.bicicletaIda=(CheckBox)item.findViewById(R.id.checkBoxTarifasBicicletaIda);
		holder.bicicletaTextIda = (TextView) item.findViewById(R.id.textViewTarifaBicicletaIda);
		holder.bicicletaVuelta=(CheckBox)item.findViewById(R.id.checkBoxTarifasBicicletaVuelta);
		holder.bicicletaTextVuelta = (TextView) item.findViewById(R.id.textViewTarifaBicicletaVuelta);
		holder.bicicletaIdaLayout = (ViewGroup)item.findViewById(R.id.layoutTarifaBicicletaIda);
		holder.bicicletaIdaDivider=(TextView) item.findViewById(R.id.dividerTarifaBicicletaIda);
		holder.bicicletaVueltaLayout = (ViewGroup) item.findViewById(R.id.layoutTarifaBicicletaVuelta);
		holder.bicicletaVueltaDivider = (TextView) item.findViewById(R.id.dividerTarifaBicicletaVuelta);
		holder.documento=(MyThinEditText)item.findViewById(R.id.editTextTarifasDocumento);
		holder.fecha=(MyThinTextView)item.findViewById(R.id.textViewIdaFecha);
		holder.fechaLayout=(RelativeLayout)item.findViewById(R.id.layoutTarifasFecha);
		holder.buttonFecha=(ImageButton)item.findViewById(R.id.buttonIdaFecha);
		// Listeners are removed before the checkboxes are set from the data, so restoring the
		// saved state does not run the capacity checks or show messages.
		holder.tarifa.setOnClickListener(null);
		holder.bicicletaIda.setOnCheckedChangeListener(null);
		holder.bicicletaVuelta.setOnCheckedChangeListener(null);


		holder.titulo.setText("Viajero "+(position+1));
		holder.tarifa.setText(datos.get(position).tarifaTexto);
		holder.equipaje.setText(datos.get(position).getEquipaje());

		// Bicycle options depend on a global setting. When it is off, both bicycle sections are
		// hidden whatever the row holds.
		if (TabsActivity.getCONFIGURACION().isBicicletaEnabled()) {
			holder.bicicletaIda.setChecked(datos.get(position).isBicicletaIda());
			holder.bicicletaVuelta.setChecked(datos.get(position).isBicicletaVuelta());
			Log.i("VentaMovil", "AdaptadorListaTarifas getView() " + position + " - biciIda: " + datos.get(position).isBicicletaIda() + " - biciVuelta: " + datos.get(position).isBicicletaVuelta());
			Log.i("VentaMovil", "AdaptadorListaTarifas getView() " + position + " - checkBoxTarifasBicicletaIda: " + ((CheckBox) item.findViewById(R.id.checkBoxTarifasBicicletaIda)).isChecked() + " - holder.bicicletaIda: " + holder.bicicletaIda.isChecked());

			String eurosIda = "";
			if (biciIda != null)
				eurosIda = " (" + biciIda.getPrecioBici() + "€)";
			// On a return that is not open, the first box is labelled for the outward leg, because
			// a second box covers the return. Otherwise the generic string is used. The price is
			// added only when availability info for that leg exists.
			holder.bicicletaTextIda.setText((isVuelta && !isVueltaAbierta ? "Bici ida"
					: this.context.getResources().getString(R.string.bicicleta)) + eurosIda);
			String eurosVuelta = "";
			if (biciVuelta != null)
				eurosVuelta = " (" + biciVuelta.getPrecioBici() + "€)";
			holder.bicicletaTextVuelta.setText("Bici vuelta" + eurosVuelta);

			holder.equipaje.setTypeface(MyThinTextView.getTheFont(this.getContext()));
			holder.bicicletaIda.setTypeface(MyThinTextView.getTheFont(this.getContext()));
			holder.bicicletaVuelta.setTypeface(MyThinTextView.getTheFont(this.getContext()));

			// If biciIda is null, the outward section keeps its layout default visibility.
			// Otherwise it shows only while places remain, and on a read-only screen only for a
			// row that already has a bicycle.
			if (biciIda!=null)
				showBiciIdas(holder, biciIda.getDisponibles() > 0 && (isTarifas || datos.get(position).isBicicletaIda()));
			// Starts as true, so a return leg with no availability info is not hidden here. The
			// final visibility still needs a return that is not open.
			boolean auxVuelta=true;
			if (biciVuelta!=null) {
				if (biciVuelta.getDisponibles() > 0 && (isTarifas || datos.get(position).isBicicletaVuelta()))
					auxVuelta = true;
				else
					auxVuelta=false;
			}
			showBiciVueltas(holder, isVuelta && !isVueltaAbierta && auxVuelta);
		}else{
			showBiciVueltas(holder, false);
			showBiciIdas(holder, false);
		}

		// Uses the same rule as isOK. The fields appear only for a chosen tariff whose document
		// and date hints are both non-empty.
		if(!datos.get(position).tarifaCode.equals("0") && datos.get(position).getDocumentoHint()!=null && !datos.get(position).getDocumentoHint().isEmpty() && datos.get(position).getFechaHint()!=null && !datos.get(position).getFechaHint().isEmpty()){
			holder.documento.setVisibility(View.VISIBLE);
			holder.fechaLayout.setVisibility(View.VISIBLE);
			holder.documento.setText(datos.get(position).getDocumento());
			holder.fecha.setText(datos.get(position).getFechaForTarifas());
			holder.documento.setHint(datos.get(position).getDocumentoHint());
			holder.fecha.setHint(datos.get(position).getFechaHint());
		} else {
			holder.documento.setVisibility(View.GONE);
			holder.fechaLayout.setVisibility(View.GONE);
		}

		if(isTarifas) {
			holder.documento.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void afterTextChanged( Editable s ) {
					// Writes each edit straight back into this position's row object, which later
					// feeds isOK and the server data.
					datos.get(position).setDocumento(s.toString());
				}
			});

			holder.buttonFecha.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(isTarifas){
						((TarifasEquipaje) parentContainer).showCalendario(holder.fecha, position);
					}
				}
			});
			if (discountListener) {
				// Opens the tariff list for this traveller and clears the document and date, since
				// the new tariff may need different details.
				holder.tarifa.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isTarifas) {
							((TarifasEquipaje) parentContainer).showTarifasList(position);
						}
						datos.get(position).setFecha(null);
						datos.get(position).setDocumento("");
					}
				});
			}

			holder.equipaje.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i("VentaMovil", "AdatadorTarifas click equipaje");
					// The dialog gets the row object itself and this adapter, so it can change the
					// luggage count and refresh the list.
					DialogFragment newFragment = new NumberPickerFragment(context, datos.get(position), AdaptadorListaTarifas.this);
					newFragment.show(context.getFragmentManager(), "timePicker");
				}
			});

			if (discountListener) {
				holder.bicicletaIda.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					// The position and checkbox are captured when the listener is created, so the
					// listener always acts on this row.
					final int pos;
					final CheckBox bici;

					{
						this.pos = position;
						this.bici = holder.bicicletaIda;
					}

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							// The current row is not yet counted, because its flag is set only on
							// success. Example: with 2 places and 2 rows already holding a
							// bicycle, 2 >= 2, so the tick is undone. Unticking runs this listener
							// again with false, which clears the flags.
							if (countBicisSelected(true) >= biciIda.getDisponibles()) {
								parentContainer.parentTab.showMessage(mensajeBicicletaErr);
								bici.setChecked(false);
								// On an open return one bicycle choice covers both legs, so a
								// rejected outward tick also clears the return box and a
								// successful one sets the return flag too.
								if (isVueltaAbierta){
									holder.bicicletaVuelta.setChecked(false);
								}
							} else {
								parentContainer.parentTab.showMessage(mensajeBicicletaOK);
								datos.get(pos).setBicicletaIda(isChecked);
								if (isVueltaAbierta){
									datos.get(pos).setBicicletaVuelta(isChecked);
								}
							}
						} else {
							datos.get(pos).setBicicletaIda(isChecked);
							if (isVueltaAbierta){
								datos.get(pos).setBicicletaVuelta(isChecked);
							}
						}
					}
				});
			}

			if (discountListener) {
				holder.bicicletaVuelta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					final int pos;
					final CheckBox bici;
					{
						this.pos = position;
						this.bici = holder.bicicletaVuelta;
					}
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						Log.i("VentaMovil", "AdaptadorListaTarifas - holder.bicicletaVuelta.onCheckedChanged() ");
						// On an open return, the return flag follows the box with no capacity
						// check, since the outward box already applies the check for both legs.
						if (isVueltaAbierta) {
							datos.get(pos).setBicicletaVuelta(isChecked);
						} else {
							if (isChecked) {
								// Applies the same capacity rule as the outward box, counting
								// return bookings against the return leg's remaining places.
								if (countBicisSelected(false) >= biciVuelta.getDisponibles()) {
									parentContainer.parentTab.showMessage(mensajeBicicletaErr);
									bici.setChecked(false);
								} else {
									parentContainer.parentTab.showMessage(mensajeBicicletaOK);
									datos.get(pos).setBicicletaVuelta(isChecked);
								}
							} else {
								datos.get(pos).setBicicletaVuelta(isChecked);
							}
						}
					}
				});
			}
		} else {
			// Read-only screen: every control is disabled, and the document and date fields are
			// hidden even when the tariff rule above showed them.
			holder.tarifa.setEnabled(false);
			holder.documento.setEnabled(false);
			holder.buttonFecha.setEnabled(false);
			holder.equipaje.setEnabled(false);
			holder.bicicletaIda.setEnabled(false);
			holder.documento.setEnabled(false);
			holder.bicicletaVuelta.setEnabled(false);
			holder.documento.setVisibility(View.GONE);
			holder.fechaLayout.setVisibility(View.GONE);
		}
		return item;
	}

	/**
	 * Counts the rows in the whole list with a bicycle on the given leg, where true means outward
	 * and false means return. A null list counts as 0.
	 */
	private int countBicisSelected(boolean idas){
		int count=0;
		if (datos!=null) {
			ListIterator<InfoTarifas> li = datos.listIterator();
			while (li.hasNext()) {
				if (idas) {
					// next() is called once per pass in each branch, so each row is checked
					// exactly once.
					if (li.next().bicicletaIda)
						count++;
				} else {
					if (li.next().bicicletaVuelta)
						count++;
				}
			}
		}
		return count;
	}

	private void showBiciVueltas(ViewHolderTarifas holder, boolean show) {
		holder.bicicletaVueltaDivider.setVisibility(show?View.VISIBLE:View.GONE);
		holder.bicicletaVueltaLayout.setVisibility(show?View.VISIBLE:View.GONE);
	}

	private void showBiciIdas(ViewHolderTarifas holder, boolean show) {
		holder.bicicletaIdaDivider.setVisibility(show?View.VISIBLE:View.GONE);
		holder.bicicletaIdaLayout.setVisibility(show?View.VISIBLE:View.GONE);
	}

	/**
	 * Setters used by getView. They take effect only when rows are next built, and the adapter
	 * does not refresh itself here.
	 */
	public void setIsVueltaAbierta(boolean isVueltaAbierta) {
		this.isVueltaAbierta=isVueltaAbierta;
	}

	public void setIsVuelta(boolean isVuelta) {
		this.isVuelta=isVuelta;
	}

	public void setBicisInfo(BiciReply biciIda, BiciReply biciVuelta) {
		this.biciIda=biciIda;
		this.biciVuelta=biciVuelta;
	}
	
	@SuppressLint("ValidFragment")
	public static class NumberPickerFragment extends DialogFragment{

		Context context;
		InfoTarifas infoTarifas;
		AdaptadorListaTarifas parent; // Para poder notificar los cambios

		public NumberPickerFragment(){
		}

		public NumberPickerFragment(Context context, InfoTarifas infoTarifas, AdaptadorListaTarifas parent){
			this();
			this.context=context;
			this.infoTarifas=infoTarifas;
			this.parent=parent;
		}

		public AlertDialog onCreateDialog(Bundle state) {
			// Rebuilt by the system through the empty constructor (e.g. on a rotation): the row it
			// edits is gone, so the dialog closes.
			if (infoTarifas == null) {
				// Turning off showsDialog first keeps the fragment from trying to show the null
				// dialog returned below.
				setShowsDialog(false);
				dismiss();
				return null;
			}
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View npView = inflater.inflate(R.layout.number_picker, null);
			final NumberPicker np = (NumberPicker) npView.findViewById(R.id.np);
			// The picker allows 0 to 10 bags and starts at the row's current count.
			np.setMinValue(0);
			np.setMaxValue(10);
			np.setValue(infoTarifas.getNBultos());
			return new AlertDialog.Builder(context)
			.setTitle("Exceso equipaje")
			.setView(npView)

			.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					infoTarifas.setNBultos(np.getValue()); // Obtengo el valor directamente del Number Picker
					Log.i("VentaMovil", "AdatadorTarifas$NumberPickerFragment.onCreateDialog() onClick -  NP: "+np.getValue());
					parent.notifyDataSetChanged(); // Notifico al listview que debe refrescar información
				}
			})

			.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					// Cancel also drops any count chosen earlier, so the row goes back to "Exceso
					// Equipaje: No".
					infoTarifas.setNBultos(0); // En caso negativo seteo 0 bultos
					parent.notifyDataSetChanged(); // Notifico al listview que debe refrescar información
				}
			}).create();	
		}
	}

	/**
	 * Holds the views of one inflated row so getView and its listeners can reach them. It is not
	 * stored as a view tag, so each call builds a new one.
	 */
	public static class ViewHolderTarifas{
		TextView titulo,tarifa,equipaje;
		CheckBox bicicletaIda;
		public TextView bicicletaTextIda;
		CheckBox bicicletaVuelta;
		public TextView bicicletaTextVuelta;
		MyThinEditText documento;
		public TextView bicicletaIdaDivider;
		public ViewGroup bicicletaIdaLayout;
		public TextView bicicletaVueltaDivider;
		public ViewGroup bicicletaVueltaLayout;
		MyThinTextView fecha;
		RelativeLayout fechaLayout;
		ImageButton buttonFecha;
	}
}
