/*
 * Drives the user tab through login, registration, data change, password recovery, logout and a
 * device rotation against the test server. Helpers type into the form fields and press the
 * buttons, then read and close the dialog that follows or wait for the logged-in name to appear.
 * The tests rely on a seeded user "prueba" with password "prueba123" whose name is "Ana", and
 * check what the server stores by logging in again afterwards.
 */
package com.sylaro.ventamovil.view.usuario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.sylaro.socibus.SplashActivitySocibus;
import com.sylaro.socibus.TabsActivitySocibus;
import com.sylaro.ventamovil.PruebaConServidor;
import com.sylaro.ventamovil.R;
import com.sylaro.ventamovil.SplashActivity;
import com.sylaro.ventamovil.TabsActivity.EachTab;
import com.sylaro.ventamovil.model.LogedUser;

/** The account jobs of the USUARIO tab, run through its screens against the stand-in. */
public class CuentaUsuarioTest extends PruebaConServidor {

	/**
	 * The text shown when the server answers a login with error 1000, which it does when no user
	 * and password digest match.
	 */
	private static final String MSG_1000 = "El usuario o la contraseña no son válidos o el acceso está restringido, por favor inténtelo de nuevo.";

	private void entrar(String usuario, String clave) {
		escribir(R.id.editTextUser, usuario);
		escribir(R.id.editTextPass, clave);
		pulsar(R.id.buttonIniciar);
	}

	/** The message of the next dialog, closed with its Ok button. */
	private String leido() {
		// Waits for a dialog, keeps its text and presses Ok, so the next action meets no open
		// dialog.
		esperar(() -> mensaje() != null);
		String m = mensaje();
		responder(AlertDialog.BUTTON_POSITIVE);
		return m;
	}

	/** The name UsuarioLogueado shows, once it is on screen. */
	private String nombre() {
		esperar(() -> actividad.findViewById(R.id.textViewNombre) != null);
		return texto(R.id.textViewNombre);
	}

	/**
	 * Only user, password and the two emails vary; the other fields are fixed, with an accented
	 * surname and a slash to check they come back unchanged.
	 */
	private void registrar(String usuario, String clave, String mail, String mailRepe) {
		escribir(R.id.editTextUserRegistro, usuario);
		escribir(R.id.editTextPassRegistro, clave);
		escribir(R.id.editTextName, "Luis");
		escribir(R.id.editTextApe1, "Núñez");
		escribir(R.id.editTextApe2, "Gil/Ruiz");
		escribir(R.id.editTextDni, "87654321X");
		escribir(R.id.editTextTelefono, "611222333");
		escribir(R.id.editTextMail, mail);
		escribir(R.id.editTextMailRepe, mailRepe);
		pulsar(R.id.buttonDatoSiguiente);
	}

	@Test
	public void registraYEntraConLaClaveQueEligio() {
		abrirTabs(EachTab.USUARIO);
		pulsar(R.id.buttonRegistrar);
		// The password holds %, &, R and a quote, characters that need escaping on the way to the
		// server; logging in with it afterwards proves it was stored as typed.
		registrar("luis", "50%R&B's", "luis@correo.example", "luis@correo.example");
		assertEquals("Usuario creado satisfactoriamente.", leido());
		entrar("luis", "50%R&B's");
		assertEquals("Luis", nombre());
		pulsar(R.id.buttonModificar);
		assertEquals("Núñez", texto(R.id.editTextApe1));
		assertEquals("Gil/Ruiz", texto(R.id.editTextApe2));
		assertEquals("luis@correo.example", texto(R.id.editTextMail));
	}

	@Test
	public void giraElDispositivo() {
		ActivityController<TabsActivitySocibus> giro = Robolectric.buildActivity(TabsActivitySocibus.class,
				new Intent().putExtra(SplashActivity.MSG_FIRSTTAB, EachTab.USUARIO).putExtra("msgOrigenesJSON", "")).setup();
		esperarRed();
		// recreate() rebuilds the tabs activity as a rotation does; actividad must then point to
		// the new instance before any view is looked up.
		giro.recreate();
		actividad = giro.get();
		esperarRed();
		pestana(EachTab.USUARIO);
		entrar("prueba", "prueba123");
		assertEquals("Ana", nombre());
	}

	@Test
	public void registroRechazado() {
		abrirTabs(EachTab.USUARIO);
		pulsar(R.id.buttonRegistrar);
		pulsar(R.id.buttonDatoSiguiente);
		assertEquals("No puede haber campos vacíos", leido());
		// The repeated email lacks its last letter, so the emails do not match; "prueba" is
		// already taken, which is the next error once the email is fixed.
		registrar("prueba", "clave1", "luis@correo.example", "luis@correo.exampl");
		assertEquals("No coinciden los emails.", leido());
		escribir(R.id.editTextMailRepe, "luis@correo.example");
		pulsar(R.id.buttonDatoSiguiente);
		assertTrue(leido().startsWith("El nombre de usuario no es válido. El usuario ya existe"));
		// Besides the dialog, the user field itself is marked with the error text.
		assertEquals("Ya existe", ((TextView) vista(R.id.editTextUserRegistro)).getError().toString());
	}

	@Test
	public void iniciaSesionYLaSiguienteVezEmpiezaEnCompra() {
		abrirTabs(EachTab.USUARIO);
		entrar("prueba", "");
		assertEquals("Por favor, rellene usuario y contraseña", leido());
		entrar("prueba", "mala");
		assertEquals(MSG_1000, leido());
		entrar("prueba", "prueba123");
		assertEquals("Ana", nombre());
		assertTrue(hayUsuarioGuardado());

		LogedUser.closeSession();
		// The server notice is set empty before the splash screen starts; the splash screen then
		// has to open the tabs on COMPRA.
		servidor.setAviso("");
		Activity splash = Robolectric.buildActivity(SplashActivitySocibus.class).setup().get();
		// A one-element array lets the lambda store the intent it found, since a lambda cannot
		// assign a local variable.
		Intent[] siguiente = new Intent[1];
		esperar(() -> (siguiente[0] = shadowOf(splash).getNextStartedActivity()) != null);
		assertEquals(EachTab.COMPRA, siguiente[0].getSerializableExtra(SplashActivity.MSG_FIRSTTAB));
	}

	@Test
	public void cambiaDatosYContrasena() {
		abrirTabs(EachTab.USUARIO);
		entrar("prueba", "prueba123");
		assertEquals("Ana", nombre());
		pulsar(R.id.buttonModificar);
		escribir(R.id.editTextName, "Pedro");
		pulsar(R.id.buttonUpdatePass);
		escribir(R.id.editTextPassRegistro, "equivocada");
		escribir(R.id.editTextPassNuevaRegistro, "nueva1");
		pulsar(R.id.buttonDatoSiguiente);
		// The old password is wrong, so the server refuses the update and nothing changes yet.
		assertTrue(leido().startsWith("Se ha producido un error al intentar actualizar los datos de usuario."));
		escribir(R.id.editTextPassRegistro, "prueba123");
		pulsar(R.id.buttonDatoSiguiente);
		assertEquals("Modificación efectuada correctamente", leido());
		assertEquals("Pedro", nombre());
		// The tabs reload the stored user on every change of tab.
		pestana(EachTab.HORARIOS);
		pestana(EachTab.USUARIO);
		assertEquals("Pedro", nombre());

		pulsar(R.id.buttonCerrar);
		entrar("prueba", "prueba123");
		// After logout the old password fails and the new one works, so the password change really
		// reached the server.
		assertEquals(MSG_1000, leido());
		entrar("prueba", "nueva1");
		assertEquals("Pedro", nombre());
	}

	@Test
	public void recuperaLaContrasena() {
		abrirTabs(EachTab.USUARIO);
		pulsar(R.id.buttonRecordarPass);
		escribir(R.id.editTextMailRecuperar, "nadie@correo.example");
		pulsar(R.id.buttonRecordarPass);
		// An email no user has gives the server error shown here.
		assertTrue(leido().startsWith("No se encuentra el email especificado."));
		escribir(R.id.editTextMailRecuperar, "prueba@correo.example");
		pulsar(R.id.buttonRecordarPass);
		assertEquals("Por favor, compruebe su bandeja de entrada.", leido());
		// Back on IniciaSesion, whose own button opens the screen again.
		pulsar(R.id.buttonRecordarPass);
		assertNotNull(actividad.findViewById(R.id.editTextMailRecuperar));
		actividad.onBackPressed();
		esperarRed();

		String correo = servidor.ultimoCorreo("prueba@correo.example");
		// 12 is the length of "Contraseña: " (10 letters, a colon and a space), so the substring
		// is the new password at the end of the mail.
		entrar("prueba", correo.substring(correo.indexOf("Contraseña: ") + 12));
		assertEquals("Ana", nombre());
	}

	@Test
	public void cierraLaSesion() {
		abrirTabs(EachTab.USUARIO);
		entrar("prueba", "prueba123");
		assertEquals("Ana", nombre());
		pulsar(R.id.buttonCerrar);
		// After logout the login form is back and nothing is stored, and the purchase and ticket
		// tabs both ask for a login without showing a dialog.
		assertNotNull(actividad.findViewById(R.id.buttonIniciar));
		assertFalse(hayUsuarioGuardado());
		pestana(EachTab.COMPRA);
		assertNotNull(actividad.findViewById(R.id.button_necesita_iniciar));
		pestana(EachTab.BILLETE);
		assertNotNull(actividad.findViewById(R.id.button_necesita_iniciar));
		assertNull(mensaje());
	}
}
