/*
 * Keeps seven kinds of city data, each in its own SQLite table of (id, json) rows, and mirrors
 * them in memory in three forms: the raw JSON text per id, the parsed model per id, and a list
 * snapshot per kind. The constructor loads every table through carga. actualize applies a server
 * reply, writes only items whose JSON text changed, and rebuilds each list. The getters read only
 * the in-memory maps and lists, never the database.
 */
package com.jaltaren.dordatix.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jaltaren.dordatix.model.BlueModel;
import com.jaltaren.dordatix.model.Calle;
import com.jaltaren.dordatix.model.Nodo;
import com.jaltaren.dordatix.model.Tramo;
import com.jaltaren.dordatix.model.Zona;
import com.jaltaren.dordatix.model.costes.GestionCoste;
import com.jaltaren.dordatix.model.costes.TipoCoste;
import com.jaltaren.dordatix.model.costes.Vigencia;
import com.socket.json.CustomJSONArray;
import com.socket.json.CustomJSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * City data from /actualizar: one SQLite table per kind (id, json), held in memory by id for the getters.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * Each name serves three roles: SQL table name, key into the three maps, and field of the
	 * reply that actualize reads. onCreate makes one table per name.
	 */
	private static final String[] TABLAS = {"calles", "zonas", "tramos", "nodos", "gestiones_coste", "vigencias", "tipos_coste"};

	/**
	 * Per table, the JSON text last stored for each id. actualize compares incoming items against
	 * it to skip unchanged ones.
	 */
	private final Map<String, Map<Integer, String>> jsons = new HashMap<String, Map<Integer, String>>();
	/**
	 * Sorted by id, so every list rebuilt from values() comes out in ascending id order.
	 */
	private final Map<String, ConcurrentSkipListMap<Integer, BlueModel>> modelos = new HashMap<String, ConcurrentSkipListMap<Integer, BlueModel>>();
	/**
	 * Lists are replaced whole rather than edited, so a caller holding an earlier list keeps an
	 * unchanging snapshot while actualize runs.
	 */
	private final Map<String, CopyOnWriteArrayList<?>> listas = new ConcurrentHashMap<String, CopyOnWriteArrayList<?>>();

	public DatabaseHandler(Context context) {
		super(context.getApplicationContext(), "dordatix.db", null, 1);
		// Getting a writable database runs onCreate on a fresh install, so the queries below find
		// all seven tables.
		SQLiteDatabase db = getWritableDatabase();
		for (String tabla : TABLAS) {
			jsons.put(tabla, new HashMap<Integer, String>());
			modelos.put(tabla, new ConcurrentSkipListMap<Integer, BlueModel>());
			Cursor c = db.query(tabla, new String[]{"id", "json"}, null, null, null, null, null);
			// A row whose JSON the model factory turns into null is left out of both maps and out
			// of the list.
			while (c.moveToNext())
				carga(tabla, c.getInt(0), c.getString(1));
			c.close();
			listas.put(tabla, new CopyOnWriteArrayList<BlueModel>(modelos.get(tabla).values()));
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String tabla : TABLAS)
			db.execSQL("CREATE TABLE " + tabla + " (id INTEGER PRIMARY KEY, json TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Picks the factory by table name, and any name not matched earlier falls through to
	 * TipoCoste. Both maps are written only for a non-null model, so jsons never holds an id that
	 * modelos lacks.
	 */
	private void carga(String tabla, int id, String json) {
		CustomJSONObject o = new CustomJSONObject(json);
		BlueModel m = tabla.equals("calles") ? Calle.create(o)
				: tabla.equals("zonas") ? Zona.create(o)
				: tabla.equals("tramos") ? Tramo.create(o)
				: tabla.equals("nodos") ? Nodo.create(o)
				: tabla.equals("gestiones_coste") ? GestionCoste.create(o)
				: tabla.equals("vigencias") ? Vigencia.create(o)
				: TipoCoste.create(o);
		if (m != null) {
			modelos.get(tabla).put(id, m);
			jsons.get(tabla).put(id, json);
		}
	}

	/**
	 * Synchronized so two replies cannot interleave their map updates. Expects element 0 of datos
	 * to hold one array per table name. Returns true when at least one item was new or differed
	 * from its stored text. Items absent from the reply are not removed.
	 */
	public synchronized boolean actualize(CustomJSONArray datos) {
		CustomJSONObject reply = datos.getCustomJSONObject(0);
		boolean cambio = false;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (String tabla : TABLAS) {
				CustomJSONArray items = reply.getCustomJSONArray(tabla);
				for (int i = 0; i < items.length(); i++) {
					CustomJSONObject item = items.getCustomJSONObject(i);
					int id = item.getInt("id");
					String json = item.toString();
					// Compared as whole strings. For example, an item with id 5 whose toString
					// matches the stored text costs one comparison and no database write.
					if (json.equals(jsons.get(tabla).get(id)))
						continue;
					ContentValues values = new ContentValues();
					values.put("id", id);
					values.put("json", json);
					// CONFLICT_REPLACE makes one call cover both a new id and a changed one.
					db.insertWithOnConflict(tabla, null, values, SQLiteDatabase.CONFLICT_REPLACE);
					carga(tabla, id, json);
					cambio = true;
				}
				// Rebuilt for every table, changed or not, from the sorted model map.
				listas.put(tabla, new CopyOnWriteArrayList<BlueModel>(modelos.get(tabla).values()));
			}
			// Set only after every table is processed, so an exception partway through leaves
			// endTransaction to roll back this call's rows.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return cambio;
	}

	/**
	 * Unchecked cast: the element type comes from the caller's declared return type and is never
	 * verified. Each getter below must pass the table that holds its model class.
	 */
	@SuppressWarnings("unchecked")
	private <T> CopyOnWriteArrayList<T> lista(String tabla) {
		return (CopyOnWriteArrayList<T>) listas.get(tabla);
	}

	public Calle getCalle(int id) {
		// Returns null for an id that is not loaded.
		return (Calle) modelos.get("calles").get(id);
	}

	public Zona getZona(int id) {
		return (Zona) modelos.get("zonas").get(id);
	}

	public Nodo getNodo(int id) {
		return (Nodo) modelos.get("nodos").get(id);
	}

	public List<Zona> getZonas() {
		return lista("zonas");
	}

	public Iterable<Calle> getCalles() {
		return lista("calles");
	}

	public List<Tramo> getTramos() {
		return lista("tramos");
	}

	public CopyOnWriteArrayList<GestionCoste> getGestionesCoste() {
		return lista("gestiones_coste");
	}

	public CopyOnWriteArrayList<Vigencia> getVigencias() {
		return lista("vigencias");
	}

	public CopyOnWriteArrayList<TipoCoste> getTiposCoste() {
		return lista("tipos_coste");
	}
}
