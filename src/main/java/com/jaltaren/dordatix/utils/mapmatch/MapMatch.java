package com.jaltaren.dordatix.utils.mapmatch;

import android.util.SparseArray;

import com.jaltaren.dordatix.model.Calle;
import com.jaltaren.dordatix.model.Nodo;
import com.jaltaren.dordatix.model.Punto;
import com.jaltaren.dordatix.model.Tramo;
import com.jaltaren.dordatix.model.Zona;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Clase para realizar map matching
 * 
 *
 */
public class MapMatch {

	/** 
	 * Zona en la que se encuentra
	 * 
	 * @param punto donde se asume que se encuentra el usuario
	 * @param zonas lista de zonas a comprobar
	 * @return si se encuentra dentro de alguna zona ,{@link Zona}, en otro caso devuelve null
	 */
	public static Zona getZonaOfPunto(LatLng punto, List<Zona> zonas){
		// Zones are checked in list order, so overlapping zones resolve to the first one that
		// matches. An empty list returns null.
		for(Zona z : zonas){
			ArrayList<LatLng> puntos = new ArrayList<LatLng>();
			for(Punto p : z.getPuntos()){
				LatLng ll = p.getLatLng();
				puntos.add(ll);
			}
			if(PolygonCollision.isPointInPolygon(punto, puntos)){
				return z;
			}
		}
		return null;
	}
	

	/**
	 * Proyeccion del punto en un tramo 
	 * 
	 * @param puntoInteres punto con coordenadas LatLng
	 * @param tramo
	 * @return {@link LatLng} proyectado
	 */
	public static LatLng getPuntoProyectadoEnTramo(LatLng puntoInteres, Tramo tramo) {
		LatLng interseccion = null;
		//Estudio de la proyección.
		Nodo[] n = tramo.getNodos();
		// Only the first two nodes are used, so every tramo must have at least two.
		Nodo nodoPrincipal = n[0];
		Nodo nodoSecundario = n[1];

		LatLng posicionNodoPrincipal = nodoPrincipal.getLatLng();
		LatLng posicionNodoSecundario = nodoSecundario.getLatLng();

		double distanciaAlFinalA = calculaDistancia(puntoInteres, posicionNodoPrincipal);
		double distanciaAlFinalB = calculaDistancia(puntoInteres, posicionNodoSecundario);
		double distanciaEntreFinales = calculaDistancia( posicionNodoPrincipal, posicionNodoSecundario);

		// By the law of cosines, h1 is the distance from the principal node to the foot of the
		// perpendicular. For example, A=3, B=4, AB=5 gives h1=(9-16+25)/10=1.8 and h2=3.2.
		// Coincident nodes give 0/0=NaN, which fails h1>0 and falls through to a nearest-node
		// branch.
		double h1 = (Math.pow(distanciaAlFinalA, 2) - Math.pow(distanciaAlFinalB, 2) + Math.pow(distanciaEntreFinales, 2)) / (2*distanciaEntreFinales);
		// The foot lies strictly inside the segment only when both h1 and h2 are positive.
		// Otherwise the closer node is returned, and a tie goes to the secundario node.
		double h2 = distanciaEntreFinales-h1;

		//Si h1 y h2 son positivos esta dentro del triangulo.
		if(h1>0 && h2>0){
			// The ratio is measured in kilometres but applied along the straight line in degree
			// space.
			double ratio = h1/distanciaEntreFinales;
			double latitudDiferencia = posicionNodoSecundario.latitude - posicionNodoPrincipal.latitude;
			double longitudDiferencia = posicionNodoSecundario.longitude - posicionNodoPrincipal.longitude;
			double modulo = Math.sqrt(Math.pow(longitudDiferencia,2) + Math.pow(latitudDiferencia,2));
			//Vector unitario.
			double vectorUnitarioLongitud = longitudDiferencia/modulo;
			double vectorUnitarioLatitud = latitudDiferencia/modulo;

			// vectorUnitario*modulo equals the raw difference, so the result is principal +
			// ratio*difference.
			double interseccionLatitud =  posicionNodoPrincipal.latitude + vectorUnitarioLatitud*ratio*modulo;
			double interseccionLongitud = posicionNodoPrincipal.longitude + vectorUnitarioLongitud*ratio*modulo;

			//Comprobamos que esta dentro de los límites del tramo
			boolean latitudMayor = false,
					latitudMenor = false,
					longitudMayor = false,
					longitudMenor = false;
			// This bounding-box check catches rounding that would place the intersection past
			// either end of the tramo.
			if((interseccionLatitud > posicionNodoPrincipal.latitude) && (interseccionLatitud > posicionNodoSecundario.latitude)){
				latitudMayor = true;
			}
			if((interseccionLatitud < posicionNodoPrincipal.latitude) && (interseccionLatitud < posicionNodoSecundario.latitude)){
				latitudMenor = true;
			}
			if((interseccionLongitud > posicionNodoPrincipal.longitude) && (interseccionLongitud > posicionNodoSecundario.longitude)){
				longitudMayor = true;
			}
			if((interseccionLongitud < posicionNodoPrincipal.longitude) && (interseccionLongitud < posicionNodoSecundario.longitude)){
				longitudMenor = true;
			}

			//Si están todas en false entonces estamos entre los límites y existe una intersección buena.
			if(!latitudMayor && !latitudMenor && !longitudMayor && !longitudMenor){
				interseccion = new LatLng(interseccionLatitud, interseccionLongitud);
			}else if(distanciaAlFinalA<distanciaAlFinalB){
				//Si no hubiera intersección se usan los nodos extremos:
				//se coge el más cercano al punto
				interseccion = posicionNodoPrincipal;
			}else{
				//Se coge el nodo más cercano al punto
				interseccion = posicionNodoSecundario;
			}
		}else if(distanciaAlFinalA<distanciaAlFinalB){
			//Si no hubiera intersección se usan los nodos extremos:
			//se coge el más cercano al punto
			interseccion = posicionNodoPrincipal;
		}else{
			//Se coge el nodo más cercano al punto
			interseccion = posicionNodoSecundario;
		}

		return interseccion;
	}

	
	/**
	 * @param puntoImportante punto con coordenadas LatLng
	 * @param listaTramos con tramos existentes
	 * @return {@link Tramo} más cercano dentro de la lista
	 */
	public static Tramo tramoMasCercano(LatLng puntoImportante, List<Tramo> listaTramos) {
		// This sentinel is far larger than any distance on Earth in kilometres.
		double distanciaProyeccionMin = 10000000000.0;
		Tramo elegido = null;
		for(Tramo t : listaTramos){
			Nodo[] n = t.getNodos();
			Nodo nodoPrincipal = n[0];
			Nodo nodoSecundario = n[1];
			double distanciaAlFinalA = calculaDistancia(puntoImportante, nodoPrincipal.getLatLng());
			double distanciaAlFinalB = calculaDistancia(puntoImportante, nodoSecundario.getLatLng());
			double distanciaEntreFinales = calculaDistancia(nodoPrincipal.getLatLng(), nodoSecundario.getLatLng());

			double h1 = (Math.pow(distanciaAlFinalA, 2) - Math.pow(distanciaAlFinalB, 2) + Math.pow(distanciaEntreFinales, 2)) / (2*distanciaEntreFinales);
			// This is the perpendicular distance by Pythagoras. If rounding makes h1 exceed A,
			// sqrt returns NaN and the comparison below rejects the tramo.
			double distanciaProyeccion = Math.sqrt(Math.pow(distanciaAlFinalA, 2) - Math.pow(h1, 2));
			double h2 = distanciaEntreFinales-h1;
			//nos quedamos con la distancia de proyección más chiquitita
			if( distanciaProyeccion < distanciaProyeccionMin && h1>0 && h2>0){
				distanciaProyeccionMin = distanciaProyeccion;
				elegido = t;
			}
		}
		//Si no hay proyección se comprueba con la distancia a los nodos ya que el
		//punto estará muy cerca de alguno de los extremos.
		if(elegido == null){
			// In the fallback, the tramo owning the nearest node wins, with the first one found
			// winning ties. An empty list returns null.
			Tramo elegidoMalo = null;
			double distanciaMin = 10000000;
			for(Tramo t: listaTramos){
				Nodo[] n = t.getNodos();
				for(Nodo s : n){
					double a = calculaDistancia(puntoImportante, s.getLatLng());
					if(a<distanciaMin){
						elegidoMalo = t;
						distanciaMin = a;
					}
				}
			}
			elegido = elegidoMalo;
		}
		return elegido;
	}

	/**
	 * Distancia sobre la esfera terrestre (haversine) entre dos puntos, en kilómetros
	 * 
	 * @param pos1
	 * @param pos2
	 * @return
	 */
	public static double calculaDistancia(LatLng pos1, LatLng pos2) {
		return calculaDistancia(pos1.latitude, pos1.longitude, pos2.latitude, pos2.longitude);
	}

	/**
	 * Calcula la distancia entre dos puntos parámetros por sus coordenadas
	 * @param lat1 | latitud 1
	 * @param lon1 | longitud 1
	 * @param lat2 | latitud 2
	 * @param lon2 | longitud 2
	 * @return distancia entre puntos
	 */
	public static double calculaDistancia(double lat1, double lon1, double lat2,
			double lon2) {
		// Mean Earth radius, so results are in kilometres. One degree of latitude gives about
		// 111.2 km.
		double RADIO_TIERRA = 6371.0; // en kilómetros
		double dLat = gradosARadianes(lat2 - lat1);
		double dLon = gradosARadianes(lon2 - lon1);
		double latHasta = gradosARadianes(lat1);
		double latDesde = gradosARadianes(lat2);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(latHasta)
				* Math.cos(latDesde) * Math.pow(Math.sin(dLon / 2), 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return RADIO_TIERRA * c;
	}

	/**
	 * @param pos1
	 * @param pos2
	 * @return el cuadrado de la distancia en grados, solo válido para comparar distancias
	 */
	public static double calculaDistanciaParaComparar(LatLng pos1, LatLng pos2) {
		// No square root is taken, so the value only preserves order between squared degree
		// distances and is not a length.
		double ecLatitud = (pos1.latitude-pos2.latitude);
		double ecLongitud = (pos1.longitude-pos2.longitude);
		double cuadLatitud = ecLatitud*ecLatitud;
		double cuadLongitud = ecLongitud*ecLongitud;
		return cuadLatitud + cuadLongitud;
	}

	/**
	 * Pasa los grados a Radianes
	 * @param grados
	 * @return
	 */
	public static double gradosARadianes(double grados) {
		return grados * Math.PI / (double) 180;
	}

	/**
	 * @param posicionReal realPos
	 * @param callesList lista de calles
	 * @param cuantas cuantas
	 * @return lista interna de calles dependiendo de la posición real
	 */
	public static ArrayList<Calle> callesMasCercanas(final LatLng posicionReal, ArrayList<Calle> callesList, int cuantas) {
		//Copia de las calles
		ArrayList<Calle> callesCopia = new ArrayList<Calle>();
		// The sort works on a copy so the caller's list keeps its order.
		for (Calle c : callesList) {
			callesCopia.add(c);
		}

		/*Creo un diccionario con el id de la calle a calcular y el 
		 * resultado de la distancia del centro de la calle a partir del centro
		 * del coche*/
		final SparseArray<Double> distancias = new SparseArray<Double>();
		for (Calle c : callesCopia) {
			LatLng centro= c.getLatLng();

			// Distances are keyed by id, so calles sharing an id overwrite each other and sort
			// with the last distance stored.
			double distanciaCentro = MapMatch.calculaDistancia(posicionReal, centro);

			//ya tengo guardada la distancia a al tramo en cuestion
			distancias.put(c.getId(), distanciaCentro);
		}

		//ORDENO
		Collections.sort(callesCopia, new Comparator<Calle>() {

			@Override
			public int compare(Calle lhs, Calle rhs) {
				// TODO USAR ALGO OPTIMO PARA RUTINA DE ORDENADO
				double dIzq = distancias.get(lhs.getId());
				// Unboxing would throw for a missing id, but every id in the copy was stored just
				// above.
				double dDch = distancias.get(rhs.getId());

				if (dIzq < dDch) {
					return -1; // EL IZQ MENOR-> PRIORIDAD sube
				} else if (dDch < dIzq) {
					return 1;// EL DER MENOR->
					// PRIORIDAD sube
				} else {
					return 0;
				}
			}
		});

		ArrayList<Calle> callesFinales = new ArrayList<Calle>();
		// If cuantas exceeds the list size, all calles are returned. Zero or a negative value
		// returns an empty list.
		int min = Math.min(cuantas, callesCopia.size());
		for (int i = 0; i < min; i++) {
			callesFinales.add(callesCopia.get(i));
		}
		return callesFinales;
	}
}
