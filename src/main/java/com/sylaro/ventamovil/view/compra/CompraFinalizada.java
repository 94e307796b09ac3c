/*
 * Fragment that holds the shared key constant and otherwise meets the InsideParentFragment
 * contract with empty results: no view, never OK, no data bundle, and no-op argument loading and
 * state restoration.
 */
package com.sylaro.ventamovil.view.compra;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylaro.ventamovil.view.elements.InsideParentFragment;

public class CompraFinalizada extends InsideParentFragment {
	
	public static final String SHARED_BILLETE_KEY="shared_billete_key";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return null;
	}

	@Override
	public boolean isOK() {
		return false;
	}

	@Override
	public Bundle getDataBundle() {
		return null;
	}

	@Override
	public void loadArguments(Bundle args) {
		
	}

	@Override
	protected void restoreState() {
		
	}

}
