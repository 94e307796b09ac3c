/*
 * Holds one trip offer as text fields from the server, with its stages in ETAPAS, and feeds a row
 * of a billetes list through the Listable methods. Prices are kept as hundredths of a euro and
 * turned into euro amounts and "%.2f €" text. The row titles, subtitles and seat data all come
 * from the first stage.
 */
package com.sylaro.ventamovil.model;

import android.util.Log;

import com.sylaro.ventamovil.view.elements.ListLinearLayoutBilletes;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class Servicio implements Serializable, ListLinearLayoutBilletes.Listable {

	public String ENLACE;
	public String ENLACECODE;
	public String destinoID;
	public String origenID;
	public String HSALIDA;
	public String HLLEGADA;
	public String PRECIOE;
	public String TOTALE;
	public Date dateSalida, dateLlegada;
    public Etapas[] ETAPAS;

	private static final long serialVersionUID = 1L;

    public String getOrigenID() {
        return origenID;
    }

    public String getDestinoID() {
        return destinoID;
    }

    public void setOrigenID(String origenID) {
        this.origenID = origenID;
    }

    public void setDestinoID(String destinoID) {
        this.destinoID = destinoID;
    }

    @Override
    public String toString() {
        return "Servicio: " + origenID + " " + getTituloA() + " " + getTituloB() + " - Exped: " + getETAPAS()[0].getExpedicionCode();
    }

    /**
	 * Devuelve el precio en euros
	 * @return double
	 */
	private double getPrecioEuros() {
		// PRECIOE holds hundredths, so "1250" gives 12.5, printed as "12.50 €" with the locale's
		// decimal mark.
		return Double.parseDouble(PRECIOE) / 100;
	}
	
	public double getTotalPrecio() {
		double precio = 0.0;
		// TOTALE is a comma-separated list of amounts that are summed before dividing by 100. The
		// test value "2.000,14.123,222.1234,666.1111" sums to 904.3575 and gives 9.043575, printed
		// as 9.04 €. An empty TOTALE gives 0.
		StringTokenizer st = new StringTokenizer(TOTALE, ",");
		while (st.hasMoreTokens()) {
			String p = st.nextToken();			
			precio += Double.parseDouble(p);
		}
		return precio / 100;
	}	
	
	public String getPrecioTotalParaImprimir() {
		return String.format("%.2f €", getTotalPrecio());
	}
	
	public String getPrecioEurosParaImprimir() {
		return String.format("%.2f €", getPrecioEuros());
	}
	
	private Date transformDate(String stringDate) throws ParseException {
		// Expects the yyyyMMdd day, a space, then hour and minute, either of which may have one
		// digit.
		SimpleDateFormat dateFormater = new SimpleDateFormat("yyyyMMdd H:m");
		return dateFormater.parse(stringDate);
	}

	public Date getDateSalida() {
		Date date = null;
		try {
			date = transformDate(HSALIDA);
		} catch (ParseException e) {
			Log.e("Servicio", "Error parseando fecha " + HSALIDA + " - " + e.getMessage());
		}
		return date;
	}

	public static Servicio getServicioTest() {
        Servicio s = new Servicio();
        s.TOTALE = "2.000,14.123,222.1234,666.1111";
        Etapas[] etapas = {Etapas.getEtapasTest(), Etapas.getEtapasTest()};
        s.setETAPAS(etapas);
        return s;
    }

	public boolean isSinNumerar() {
		boolean value = false;
		// Without stages this reports false instead of throwing.
		if (ETAPAS != null && ETAPAS.length > 0) {
			value = ETAPAS[0].isSinNumerar();
		} else {
			Log.w("VentaMovil", "Servicio.isSinNumerar --> etapas null o vacío");
		}
		return value;
	}

    @Override
    public String getTituloA() {
        // Like the other Listable methods, this assumes ETAPAS holds at least one stage.
        return "Salida: " + ETAPAS[0].getHoraSalida();
    }

    @Override
    public String getSubtituloA() {
        MyDate d = new MyDate(ETAPAS[0].getSalida());
        // Replacing spaces with line breaks puts the weekday above the dd/MM/yyyy date.
        return d.stringForDate().replace(" ", "\n");
    }

    @Override
    public String getSubSubtituloA() {
        return ETAPAS[0].PLAZASLIBRES;
    }

    @Override
    public String getTituloB() {
        return "Llegada: " + ETAPAS[0].getHoraLlegada();
    }

    @Override
    public String getSubtituloB() {
        MyDate d = new MyDate(ETAPAS[0].getLlegada());
        return d.stringForDate().replace(" ", "\n");
    }

    @Override
    public String getSubSubtituloB() {
        return ETAPAS[0].TIPO;
    }

    @Override
    public String getOutOfTheBox() {
        return "";
    }

    public Etapas[] getETAPAS() {
        return ETAPAS;
    }

    public void setETAPAS(Etapas[] etapas) {
        this.ETAPAS = etapas;
    }

    public String getPlazo() {
		String s = "";
		if (ETAPAS != null && ETAPAS.length > 0) {
			s = ETAPAS[0].PLAZO;
		} else {
			Log.w("VentaMovil", "Servicio.getPlazo --> etapas null o vacío");
		}
		return s;
	}


}
