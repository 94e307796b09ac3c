/*
 * Renders a list of Listable rows as inflated children of a LinearLayout and tracks single or
 * multi selection by row index. addDataList rebuilds every child from the data, and the
 * configuration setters, which must be called before it, decide text formatting, line visibility
 * and click handling. Each row carries a ViewHolderBilletes tag that caches its TextViews for
 * later restyling. Click listeners hold the row's child index, which equals its data index. On a
 * click they update selectedItem or selectedMulti, swap the row image and, when the app
 * configuration asks for it, the text colours, then forward the click to the registered listener.
 * Callers read the outcome through isAnySelected, getSelectedItem and getMultiSelectedItem.
 */
package com.sylaro.ventamovil.view.elements;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.TabsActivity;
import com.sylaro.ventamovil.model.Billete;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;

public class ListLinearLayoutBilletes extends LinearLayout {
	/**
	 * The list last given to addDataList; entry i backs child view i, because the children are
	 * cleared and re-added in data order.
	 */
	private ArrayList<ListLinearLayoutBilletes.Listable> data;
    /**
     * Index of the selected row in single-selection mode; -1 means none, and every addDataList
     * call restores it.
     */
    private int selectedItem = -1;
    /**
     * One flag per row in multi-selection mode; only addDataList allocates it, and only when
     * multiSelection is on, so until then it is null.
     */
    private boolean[] selectedMulti;
    private OnClickListener listener = null;
    /**
     * These flags are read while addDataList builds rows (multiSelection also by isAnySelected),
     * so changing them afterwards does not alter rows already shown.
     */
    private boolean clickable = true;
    private boolean preselectIfOne = true;
    private boolean multiSelection = false;
    private boolean showAsientoLine = true, showIconAsiento = true;
    private boolean billetesComprados = false;
    
    private boolean showOutInfo = false;

	/**
	 * Supplies the texts of one row: the A getters fill the ...Izq views, the B getters the ...Dch
	 * views, and getOutOfTheBox fills the itemBillete_infoExterna line.
	 */
	public static interface Listable extends Serializable {
		public String getTituloA();
		
		public String getSubtituloA();
		
		public String getSubSubtituloA();
		
		public String getTituloB();
		
		public String getSubtituloB();
		
		public String getSubSubtituloB();
		
		public String getOutOfTheBox();
	}

	public ListLinearLayoutBilletes(Context context) {
		super(context);
	}


	public ListLinearLayoutBilletes(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListLinearLayoutBilletes(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

	}

	public ArrayList<ListLinearLayoutBilletes.Listable> getData() {
		return data;
	}

	public void setOnItemClickListener(OnClickListener listener) {
		this.listener = listener;
	}

	public void setClickableItems(boolean clickable) {
		this.clickable = clickable;
	}

	public void setPreselectIfOne(boolean preselect) {
		preselectIfOne = preselect;
	}
	
	public void enableMultiselection(boolean b) {
		multiSelection = b;
	}
	
	public void setShowAsientoLine(boolean al) {
		showAsientoLine = al;
	}
	
	public void setShowIconAsiento(boolean ia) {
		Log.i("VentaMovil", "ListLinearLayout.setShowIconAsiento() "+ia);
		showIconAsiento = ia;
	}
	
	public void setBilletesComprados(boolean bc) {
		billetesComprados = bc;
	}

	public void setShowOutInfo(boolean soi) {
		showOutInfo = soi;
	}
	
	/**
	 * May notify the click listener during the call: a clickable one-row list with preselectIfOne
	 * set is clicked as soon as its row is added.
	 */
	public void addDataList(ArrayList<Listable> data) {
		this.removeAllViews();
		this.data = data;
		selectedItem = -1;
		// The flags array is sized here, so enabling multi-selection only after this call leaves
		// selectedMulti null.
		if (multiSelection)
			selectedMulti = new boolean[data.size()];
		
		for (ListLinearLayoutBilletes.Listable l : data) {
			// The context must be an Activity because its inflater is used; any other context
			// makes this cast throw ClassCastException.
			LayoutInflater inflater = ((Activity) getContext())
					.getLayoutInflater();
			View item = inflater.inflate(R.layout.listitem_horarios, null);
			ViewHolderBilletes holder = new ViewHolderBilletes(showIconAsiento);
    		holder.tituloA = (TextView) item.findViewById(R.id.listTituloIzq);
    		holder.subtituloA = (TextView) item.findViewById(R.id.listSubTituloIzq);
    		holder.subSubtituloA = (TextView) item.findViewById(R.id.listSubSubTituloIzq);    		
    		holder.tituloB = (TextView) item.findViewById(R.id.listTituloDch);
    		holder.subtituloB = (TextView) item.findViewById(R.id.listSubTituloDch);
    		holder.subSubtituloB = (TextView) item.findViewById(R.id.listSubSubTituloDch);
    		holder.outInfo = (TextView) item.findViewById(R.id.itemBillete_infoExterna);
    		item.setTag(holder);
			
	    	if (billetesComprados) {
	    		// Purchased tickets keep titles on one line; otherwise each space becomes a line
	    		// break, so "10:30 Madrid" shows as two lines.
	    		splitAndResize(holder.tituloA, l.getTituloA());
	    	} else {
	    		holder.tituloA.setText(l.getTituloA().replace(" ","\n"));
	    	}
			holder.subtituloA.setText(l.getSubtituloA());
			// Without the seat icon the value gets a "Libres: " label; open Billete items drop
			// that label again. An exception here is only logged, and the text stays as it was
			// built so far.
			String subSubtituloA = showIconAsiento?l.getSubSubtituloA():"Libres: "+l.getSubSubtituloA();
			try {
				if (l instanceof Billete) {
					if (((Billete)l).isBilleteAbierto()) {
						subSubtituloA = subSubtituloA.replace("Libres: ", "");
					}
				}
			} catch (Exception e) {
				Log.w("VentaMovil", "ListLinearLayoutBilletes - error en subtituloA: "+e.getMessage());
			}
			holder.subSubtituloA.setText(subSubtituloA);
			holder.subSubtituloA.setVisibility(showAsientoLine?View.VISIBLE:View.GONE);
	    	if (billetesComprados) {
	    		splitAndResize(holder.tituloB, l.getTituloB());
	    	} else {
				holder.tituloB.setText(l.getTituloB().replace(" ","\n"));
	    	}
			holder.subtituloB.setText(l.getSubtituloB());
			holder.subSubtituloB.setText(l.getSubSubtituloB());
			
			holder.outInfo.setVisibility(showOutInfo?View.VISIBLE:View.GONE);
			if (showOutInfo) {
				holder.outInfo.setText(l.getOutOfTheBox());
			}
			
			Log.i("VentaMovil", "ListLinearLayoutBilletes.addDataList() - getChildCount: "+getChildCount());
			// getChildCount() taken before addView equals this row's data index, so pos lines up
			// with selectedItem, selectedMulti and getChildAt.
			if (clickable)
				item.setOnClickListener(
						multiSelection?
								new MyMultiClickListener(getChildCount()):
								new MyClickListener(getChildCount())
						);
			this.addView(item);

			// A clickable list of several rows starts with every row unselected in style. A lone
			// row is clicked instead when preselectIfOne is set, which gives it the selected
			// style. The click follows addView because the multi listener finds the row through
			// getChildAt.
			if (clickable) {
				if (data.size() > 1) {
					if (TabsActivity.getCONFIGURACION().changeColorOnSelected())
						holder.setUnSelectedStyle(getContext());
				} else {
					Log.e("VentaMovil", "ListLinearLayoutBilletes.addDataList() - preselectIfOne: "+preselectIfOne);
					if (preselectIfOne)
						item.performClick();
				}
			} else {
				if (TabsActivity.getCONFIGURACION().changeColorOnSelected())
					holder.setUnSelectedStyle(getContext());
			}
			
		}
	}

	/**
	 * Collapses each run of whitespace, newlines included, into one space, so "Madrid\n  Sur"
	 * becomes "Madrid Sur".
	 */
	private void splitAndResize(TextView titulo, String text) {
		titulo.setText(text.replaceAll("[\\s\\n]+"," "));
	}

	/**
	 * Greedy word wrap. It collapses whitespace, and only when the result exceeds maxSize it
	 * splits on a whitespace char optionally followed by a hyphen and another whitespace char, so
	 * " - " separators are dropped. It then packs the words into lines. Each line keeps a trailing
	 * space that counts toward the limit. With maxSize 12, "Estacion Sur de Autobuses" gives
	 * "Estacion Sur \nde Autobuses ".
	 */
	protected String splitName(String name, int maxSize) {
		String name1 = name.replaceAll("[\\s\\n]+"," ");
		if (name1.length() > maxSize) {
			String splitted="";
			String[] array = name1.split("\\s-?\\s?");
			ListIterator<String> li = Arrays.asList(array).listIterator();
			String linea="";
			while (li.hasNext()) {
				String aux = li.next();
				if ((linea.length()+aux.length()) <= maxSize) {
					linea = linea.concat(aux+" ");
				} else {
					splitted = splitted.concat(linea+"\n");
					linea = aux+" ";
				}
			}
			splitted = splitted.concat(linea);
			name1 = splitted;
		}
		
		return name1;
	}

	/**
	 * In multi mode this reads selectedMulti, so addDataList must already have run with
	 * multi-selection on.
	 */
	public boolean isAnySelected() {
		if (multiSelection) {
			for (boolean b : selectedMulti) {
				if (b)
					return true;
			}
			return false;
		} else {
			return selectedItem>-1;
		}
	}
	
	public int getSelectedItemIndex() {
		return selectedItem;
	}

	/**
	 * Precondition: a row is selected; when selectedItem is -1, data.get throws
	 * IndexOutOfBoundsException.
	 */
	public ListLinearLayoutBilletes.Listable getSelectedItem() {
		return data.get(selectedItem);
	}
	
	/**
	 * Returns the live array, so writes by the caller change the selection state.
	 */
	public boolean[] getMultiSelectedItemIndex() {
		return selectedMulti;
	}
	
	
	/**
	 * Every data item that is selected must be a Billete because each one is cast; the result
	 * keeps list order.
	 */
	public Billete[] getMultiSelectedItem() {
		ArrayList<Billete> aux = new ArrayList<Billete>();
		int i=0;
		Log.i("BilletesLayout", "Seleccionados: "+Arrays.toString(selectedMulti));
		for (boolean b:selectedMulti) {
			if (b)
				aux.add((Billete)data.get(i));
			i++;
		}
		return aux.toArray(new Billete[]{});
	}
	
	
    /**
     * Single-selection handler for row pos. A click on the already selected row does nothing and
     * does not reach the outer listener, so a row cannot be deselected this way.
     */
    class MyClickListener implements View.OnClickListener {
        int pos;
        
        public MyClickListener(int n) {
        	pos = n;
        }

		@Override
		public void onClick(View v) {
			Log.i("VentaMovil", "Seleccionando item : "+pos);				
			if (selectedItem != pos) {
				if (selectedItem >= 0) {
					ImageView image = (ImageView) ListLinearLayoutBilletes.this.getChildAt(selectedItem).findViewById(R.id.imageViewHorarioItem);
					image.setImageResource(R.drawable.billete_deseleccionado);
				}
				ImageView image = (ImageView) v.findViewById(R.id.imageViewHorarioItem);
				image.setImageResource(R.drawable.billete_seleccionado);
				// A styling failure, such as a row without a ViewHolderBilletes tag, is only
				// logged; the image and the index still change.
				if (TabsActivity.getCONFIGURACION().changeColorOnSelected())
					try {
						ViewHolderBilletes h = (ViewHolderBilletes) v.getTag();
						h.setSelectedStyle(getContext());
					} catch (Exception e) {
						Log.e("VentaMovil", "CLICADO: No hay viewholderrrr!! "+e.getMessage());
					}		
				// The previous row is restyled before selectedItem is overwritten, because its old
				// index is needed to find it.
				if (selectedItem >= 0) {
					View anterior = ListLinearLayoutBilletes.this.getChildAt(selectedItem);
					if (TabsActivity.getCONFIGURACION().changeColorOnSelected())
						try {
							ViewHolderBilletes h = (ViewHolderBilletes) anterior.getTag();
							h.setUnSelectedStyle(getContext());
						} catch (Exception e) {
							Log.e("VentaMovil", "ANTERIOR: No hay viewholderrrr!!! "+e.getMessage());
						}
				}
				selectedItem = pos;
				// selectedItem is set before this call, so the outer listener already sees the new
				// index through getSelectedItemIndex.
				if (listener != null)
					listener.onClick(v);
			}
		}

    }
    
    /**
     * Toggles row pos on every click and then always notifies the outer listener; the flag flips
     * even when restyling throws.
     */
    class MyMultiClickListener implements View.OnClickListener {
        int pos;
        
        public MyMultiClickListener(int n) {
        	pos = n;
        }

		@Override
		public void onClick(View v) {
			Log.i("VentaMovil", "Seleccionando item : "+pos);				
			
			ImageView image = (ImageView) ListLinearLayoutBilletes.this.getChildAt(pos).findViewById(R.id.imageViewHorarioItem);
			if (selectedMulti[pos]) {
				View selected = ListLinearLayoutBilletes.this.getChildAt(pos);
				try {
					if (TabsActivity.getCONFIGURACION().changeColorOnSelected()) {
						ViewHolderBilletes h = (ViewHolderBilletes) selected.getTag();
						h.setUnSelectedStyle(getContext());
					}
					image.setImageResource(R.drawable.billete_deseleccionado);
				} catch (Exception e) {
					Log.e("VentaMovil", "Deseleccionando: No hay viewholderrrr!!! "+e.getMessage());
				}
				selectedMulti[pos] = false;
			} else {
				try {
					if (TabsActivity.getCONFIGURACION().changeColorOnSelected()) {
						ViewHolderBilletes h = (ViewHolderBilletes) v.getTag();
						h.setSelectedStyle(getContext());
					}
					image.setImageResource(R.drawable.billete_seleccionado);
				} catch (Exception e) {
					Log.e("VentaMovil", "Seleccionando: No hay viewholderrrr!! "+e.getMessage());
				}
				selectedMulti[pos] = true;
			}

			if (listener != null)
				listener.onClick(v);
		}

    }
    
    
    /**
     * Caches the TextViews of one row and is stored as the row's tag. showIconAsiento is copied at
     * creation, so later setShowIconAsiento calls leave existing rows unchanged.
     */
    public static class ViewHolderBilletes {
    	TextView tituloA, subtituloA, subSubtituloA; 
    	TextView tituloB, subtituloB, subSubtituloB; 
    	TextView outInfo;
		private boolean showIconAsiento;
		
		public ViewHolderBilletes(boolean showIconAsiento) {
			this.showIconAsiento = showIconAsiento;
		}
		
		/**
		 * Selected rows get all-white text and asiento_gris_claro; unselected rows get dark grey
		 * titles, dark purple subtitles and asiento_gris_oscuro.
		 */
		public void setSelectedStyle(Context context) {
			setStyle(context, 
					R.color.white, R.color.white, R.color.white,
					R.color.white, R.color.white, R.color.white, R.drawable.asiento_gris_claro);
		}
		public void setUnSelectedStyle(Context context) {
			setStyle(context, 
					R.color.dark_grey, R.color.dark_purple, R.color.dark_purple,
					R.color.dark_grey, R.color.dark_purple, R.color.dark_purple, R.drawable.asiento_gris_oscuro);
		}
		/**
		 * Aplica los colores de texto a cada campo y, si se muestra el icono de asiento,
		 * el drawable indicado a la izquierda de subSubtituloA.
		 */
		public void setStyle(Context context, int tituloA, int subtituloA,
				int subSubtituloA, int tituloB, int subtituloB,
				int subSubtituloB, int imgID) {
			this.tituloA.setTextColor(context.getResources().getColor(tituloA));
			this.subtituloA.setTextColor(context.getResources().getColor(subtituloA));
			this.subSubtituloA.setTextColor(context.getResources().getColor(subSubtituloA));
			this.tituloB.setTextColor(context.getResources().getColor(tituloB));
			this.subtituloB.setTextColor(context.getResources().getColor(subtituloB));
			this.subSubtituloB.setTextColor(context.getResources().getColor(subSubtituloB));
			if (showIconAsiento) {
				Drawable img = context.getResources().getDrawable(imgID);	//TODO: Esto esta creando un nuevo drawable!!!
				// setCompoundDrawables draws using the bounds already set on the drawable, so they
				// must be set first; halving them shows the icon at half its intrinsic width and
				// height.
				img.setBounds(0, 0, img.getIntrinsicWidth()/2, img.getIntrinsicHeight()/2);
				this.subSubtituloA.setCompoundDrawables(img, null, null, null);
			}
			else
				this.subSubtituloA.setCompoundDrawables(null, null, null, null);
		}

		
		public TextView getTituloA() {
			return tituloA;
		}
	}
}
