/*
 * Fragment that shows the necesita_iniciar layout and whose single button asks the parent tab
 * container to switch to tab 3. It needs no input of its own: the argument bundle is stored as
 * received and handed back as its data, and the screen always counts as complete.
 */
package com.sylaro.ventamovil.view.billetes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.view.elements.InsideParentFragment;

public class NoIniciado extends InsideParentFragment {

	/* (non-Javadoc)
	 * @see com.sylaro.ventamovil.view.elements.InsideParentFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		createdView = super.onCreateView(inflater, container, savedInstanceState, R.layout.necesita_iniciar);
		return createdView;
	}
	
	/* (non-Javadoc)
	 * @see com.sylaro.ventamovil.view.elements.InsideParentFragment#isOK()
	 */
	@Override
	public boolean isOK() {
		// No input is collected here, so the parent is never blocked from moving on.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.sylaro.ventamovil.view.elements.InsideParentFragment#getDataBundle()
	 */
	@Override
	public Bundle getDataBundle() {
		// Returns the same bundle that loadArguments stored, unmodified, so earlier screens' data
		// passes through; it is null until loadArguments is called.
		return previousInfo;
	}

	/* (non-Javadoc)
	 * @see com.sylaro.ventamovil.view.elements.InsideParentFragment#loadArguments(android.os.Bundle)
	 */
	@Override
	public void loadArguments(Bundle args) {
		previousInfo = args;
	}

	/* (non-Javadoc)
	 * @see com.sylaro.ventamovil.view.elements.InsideParentFragment#restoreState()
	 */
	@Override
	protected void restoreState() {
		/* Botón obtenido desde necesita_iniciar.xml*/
		Button bu = (Button) createdView.findViewById(R.id.button_necesita_iniciar);
	    
		// Relies on createdView having been set by onCreateView, because findViewById is called on
		// it directly.
		bu.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				/* Indica al padre que cambie de pestaña.*/
				parentTab.goToTab(3);
			}});
	}
	
}
