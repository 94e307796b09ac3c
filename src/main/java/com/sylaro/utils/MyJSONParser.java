package com.sylaro.utils;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pasa objetos a JSON y de JSON a objetos por reflexión: cada campo público de instancia (también
 * los heredados) corresponde a la clave del mismo nombre.
 */
public class MyJSONParser {

	/**
	 * Con DEBUG activo se registra en el log cada campo leído o escrito.
	 */
	public static boolean DEBUG = false;

	/**
	 * Nivel de privacidad en vigor. Es global: los llamantes lo fijan justo antes de cada uso.
	 */
	private static int privacyLevel = 0;

	public static void setPrivacyLevel(int level) {
		privacyLevel = level;
	}

	/**
	 * Campos públicos, no estáticos y no finales de la clase y de sus superclases, en el orden de
	 * declaración de cada clase, empezando por la propia.
	 */
	private static ArrayList<Field> getCampos(Class<?> cls) {
		ArrayList<Field> campos = new ArrayList<Field>();
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (Modifier.isPublic(mod) && !Modifier.isStatic(mod) && !Modifier.isFinal(mod))
					campos.add(f);
			}
		}
		return campos;
	}

	/**
	 * Crea un objeto con el constructor sin argumentos y rellena sus campos con las claves del
	 * mismo nombre. Las claves ausentes o nulas dejan el valor inicial; los campos de otros tipos
	 * (por ejemplo Date) se ignoran. Devuelve null si la clase no se puede instanciar.
	 */
	public static <T> T populateObjectFromJSON(Class<T> cls, JSONObject json) throws JSONException {
		T obj;
		try {
			obj = cls.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			Log.e("VentaMovil", "MyJSONParser: no se puede crear " + cls.getName() + ": " + e.getMessage());
			return null;
		}

		for (Field f : getCampos(cls)) {
			String name = f.getName();
			if (!json.has(name) || json.isNull(name))
				continue;
			Class<?> type = f.getType();
			Object value = json.get(name);
			try {
				if (type == String.class)
					f.set(obj, json.getString(name));
				else if (type == int.class)
					f.setInt(obj, json.getInt(name));
				else if (type.isArray() && value instanceof JSONArray)
					f.set(obj, populateArrayFromJSON(type.getComponentType(), (JSONArray) value));
				else if (value instanceof JSONObject)
					f.set(obj, populateObjectFromJSON(type, (JSONObject) value));
				else
					continue;
			} catch (IllegalAccessException e) {
				Log.e("VentaMovil", "MyJSONParser: no se puede asignar " + name + ": " + e.getMessage());
				continue;
			}
			if (DEBUG)
				Log.d("VentaMovil", "MyJSONParser (privacidad " + privacyLevel + ") leído " + cls.getSimpleName() + "." + name);
		}
		return obj;
	}

	private static Object populateArrayFromJSON(Class<?> component, JSONArray ja) throws JSONException {
		Object array = Array.newInstance(component, ja.length());
		for (int i = 0; i < ja.length(); i++) {
			if (!ja.isNull(i))
				Array.set(array, i, populateObjectFromJSON(component, ja.getJSONObject(i)));
		}
		return array;
	}

	/**
	 * Pasa a JSON los campos públicos no nulos del objeto: textos y números tal cual, arrays como
	 * arrays JSON y el resto de objetos como objetos JSON anidados.
	 */
	public static JSONObject parseObjectToJSONClass(Object o) {
		JSONObject json = new JSONObject();
		for (Field f : getCampos(o.getClass())) {
			try {
				Object value = f.get(o);
				if (value == null)
					continue;
				json.put(f.getName(), toJSONValue(value));
				if (DEBUG)
					Log.d("VentaMovil", "MyJSONParser (privacidad " + privacyLevel + ") escrito " + o.getClass().getSimpleName() + "." + f.getName());
			} catch (IllegalAccessException e) {
				Log.e("VentaMovil", "MyJSONParser: no se puede leer " + f.getName() + ": " + e.getMessage());
			} catch (JSONException e) {
				Log.e("VentaMovil", "MyJSONParser: no se puede escribir " + f.getName() + ": " + e.getMessage());
			}
		}
		return json;
	}

	private static Object toJSONValue(Object value) {
		if (value instanceof String || value instanceof Number || value instanceof Boolean)
			return value;
		if (value.getClass().isArray()) {
			JSONArray ja = new JSONArray();
			for (int i = 0; i < Array.getLength(value); i++) {
				Object item = Array.get(value, i);
				ja.put(item == null ? JSONObject.NULL : toJSONValue(item));
			}
			return ja;
		}
		return parseObjectToJSONClass(value);
	}

}
