package com.jaltaren.dordatix.socket;

import android.util.Log;

import com.jaltaren.dordatix.inheritable.DordaTixActivity;
import com.jaltaren.dordatix.model.Linea;
import com.jaltaren.dordatix.model.costes.Coste;
import com.jaltaren.dordatix.model.costes.GestionCoste;
import com.jaltaren.dordatix.model.costes.TipoCoste;
import com.jaltaren.dordatix.model.costes.Vigencia;
import com.jaltaren.dordatix.utils.DateFormats;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrossOperations {

    private static boolean debugging = false;

	
	/** 
	 * <p> <b> Create Coste Time Function with StartDate</b></p>
	 * <p> Returned type: CopyOnWriteArrayList<Linea>  </p> 
	 * <p> It's responsible of creating the grid with coste function reaching surcharge point at most at its end </p>
	 * <p> 	</p> 
	 * @param startDate: Calendar containing the specific date and time when parking was started
	 * @param tramoId: integer containing the tramo id where the connected device is situated
	 * @param funcionCosteTiempo: a List<Linea> with the calculus binary function
	 * @return a CopyOnWriteArrayList<Linea> containing the coste function for parking end date
	 */
	public static CopyOnWriteArrayList<Linea> createCosteTimeFunctionEnhancedWithStartDate(Calendar startDate, int tramoId, List<Linea> funcionCosteTiempo) {
		// Each output Linea holds the cumulative cost in its est field and its date formatted with
		// DateFormats.sdf.
		CopyOnWriteArrayList<Linea> lineasValidas = new CopyOnWriteArrayList<Linea>();
		///////////////////////////
		// Algorithm's variables //
		///////////////////////////
		boolean limiteTiempoAlcanzado = false;
		boolean primeraVez = false;
		String tipoOld = null;
		float currentTotalCost = 0;
		int currentTime = 0, insideATicketSegments = 0;
		float currentCost = 0, negotiated = 0;
		int currentPointInTicketCost = 0, tiempoMinimo = 0;
		int iFuncionCosteTiempo = 0;
		for (int i = 0 ; i < funcionCosteTiempo.size() && !limiteTiempoAlcanzado ; i++)
		{
			///////////////////////////////
			// Reading of step instance  //
			///////////////////////////////
			Linea l = funcionCosteTiempo.get(i);
			if (l.getEst() == -1.0f){ //Out of bounds. End of function.
				// Assumes at least one line was already emitted. The end marker repeats the last
				// emitted cost at the marker's date.
				Linea ultima = lineasValidas.get(lineasValidas.size() - 1);
				lineasValidas.add(new Linea(ultima.getEst(), DateFormats.sdf.format(l.getFec().getTime())));
				break;
			}
			else if (l.getEst() == 0.0f) //Not in the street. Constant coste.
			{
				// Non-street intervals keep the cost flat at the last cumulative value.
				lineasValidas.add(new Linea(negotiated + currentTotalCost, DateFormats.sdf.format(l.getFec().getTime())));
			}
			else if (l.getEst() == 1.0f)	 //In the street. Renewable coste.
			{
				
				/////////////////////////////////
				// Tipo de coste para el tramo //
				/////////////////////////////////
				Calendar avanceDate = l.getFec();
				// A clone is passed so the lookup cannot shift the entry's date.
				TipoCoste tipoCoste = giveMeTipoCosteForTramoWithId(tramoId, (Calendar) avanceDate.clone());
				ArrayList<Coste> Costes = tipoCoste.getCostes();
				int limiteTiempo = tipoCoste.getLimiteTiempo();
				String tipoCosteTramo = tipoCoste.getTipo();
				
				////////////////////////////////////////////////////////
				// Seteo tipoOld en base a cada tramo(para el rescate //
				////////////////////////////////////////////////////////
				if (!primeraVez){
					primeraVez = true;
					tipoOld = tipoCosteTramo;
				}
				
				// Requires an entry after every in-street entry. The limit check returns early
				// only when the next entry is not a non-street (0.0) step.
				Linea lSiguiente = funcionCosteTiempo.get(i + 1);
				if (currentTime >= limiteTiempo && lSiguiente.getEst() != 0.0f){
					return lineasValidas;
				} else {
				/////////////////////////////////////////////////////////////////////////////////
				// Iniciamos el algoritmo cuando no hemos superado el tiempo límite del tipo - //                                                         
				/////////////////////////////////////////////////////////////////////////////////
					if (!tipoOld.equals(tipoCosteTramo)){
						//Nuevo tipo de tramo
						insideATicketSegments = 0; // Here we save the time from current ticket start
						currentPointInTicketCost = 0; // Here we retrieve the segments of cost function from current ticket
						currentTotalCost += currentCost; // Se acumula el coste del tipo anterior
						tipoOld = tipoCosteTramo;
						iFuncionCosteTiempo = 1;
						currentCost = 0.0f;
						negotiated = 0;
						// Needs at least two Coste entries. Index 1 is used throughout as the
						// minimum ticket step.
						tiempoMinimo = Costes.get(1).getSegundos();
						
					}
					else {
						///////////////////////////////////////////
						// Busqueda del coste actual del tramo ///
					    /////////////////////////////////////////
						currentCost = giveMeCostForDeltaTime(insideATicketSegments , Costes);
						
						// The line shows at least the price of Costes.get(1) until the cumulative
						// cost passes it. For example, with Costes.get(1) at 0.50,
						// currentTotalCost 0 and currentCost 0.20, negotiated is 0.50 and the line
						// shows 0.50.
						if (currentCost + currentTotalCost <= Costes.get(1).getCosteEuros()){ //Deducimos la diferencia al saldo actual
							 negotiated = Costes.get(1).getCosteEuros() - currentTotalCost;
						} else {
							 negotiated = currentCost;
						}
						
					}
					
					//Recuperamos la tarificacion para saber la duracion de cada escalon y el importe máximo
					Coste costeTope = Costes.get(Costes.size() - 1);
				
					float tarifaMaxima = costeTope.getCosteEuros();
				
					
					//Método límite 1
					if (currentCost >= tarifaMaxima) {
						// This break leaves the outer for loop, not a single tramo, so once the
						// current ticket cost already reaches the last Coste's price no further
						// entries are processed and the lines built so far are returned.
						break;
					}
				
					// Each pass advances in one of three ways. It jumps to the next step boundary
					// when that instant is in street, stays under limiteTiempo and currentTime has
					// reached tiempoMinimo. Otherwise it moves 60 s when that is allowed, and
					// otherwise 1 s. Every advance appends one line.
					while (iFuncionCosteTiempo < Costes.size() && currentCost < tarifaMaxima)
					{
						
						//Duracion del siguiente escalon;
						int duracionSiguienteEscalon = Costes.get(iFuncionCosteTiempo).getSegundos();
						// This is the seconds left from the current position in the ticket to the
						// next step boundary. For example, a step at 1800 s with
						// currentPointInTicketCost 600 gives a 1200 s jump.
						int currentInterval = duracionSiguienteEscalon - currentPointInTicketCost;
								
						//Recuperamos la fecha del proximo escalon a fin de considerar cuando mirar en la gestion binaria
						int avanceEnSegundos = currentInterval;
						/////////////////////////////////////////////////
						// Creación de siguiente instancia temporar ////
					    // para itineración e instanciación de linea //
						Calendar avanceDateTMP = (Calendar) avanceDate.clone();
						// Work on a clone so a rejected jump leaves avanceDate unchanged.
						avanceDateTMP.add(Calendar.SECOND, avanceEnSegundos);
						
						//Traemos el bit actual de sobre la función binaria incial original (todos los tramos) para realizar las comparaciones.
						int currentBit = currentBitForDate(avanceDateTMP, funcionCosteTiempo);
						/////////////////////////////
						// Instanciación de linea //
						if (currentBit == 1 && (currentTime + avanceEnSegundos < limiteTiempo) && (currentTime >= tiempoMinimo)) {
	
							currentTime = currentTime + avanceEnSegundos;
							insideATicketSegments += avanceEnSegundos;
							currentPointInTicketCost += avanceEnSegundos;
							avanceDate = avanceDateTMP;
							currentCost = giveMeCostForDeltaTime(insideATicketSegments , Costes);
							if (currentCost + currentTotalCost <= Costes.get(1).getCosteEuros()) {
								negotiated = Costes.get(1).getCosteEuros() - currentTotalCost;
							}
							else {
								negotiated = currentCost;
							}
							Linea lineaAInsertar = new Linea(negotiated + currentTotalCost, DateFormats.sdf.format(avanceDate.getTime()));
							lineasValidas.add(lineaAInsertar);
							iFuncionCosteTiempo++;
							
						}
						else {
							//En caso contrario, actualizar cada minuto, alineado con los tramos binarios
							boolean convergenciaAbortada = false;
							//1. Actualizar a cada 1min, manteniendo el tipo para que los costes no cambien
							Calendar avanceDateRapida = (Calendar) avanceDate.clone();
							avanceDateRapida.add(Calendar.SECOND, 60);
							
							//Prueba a ver si me puedo mover un minuto mas
							if (currentTime + 60 > limiteTiempo ){
								convergenciaAbortada = true; //Paramos si supera el limite de tiempo
							}
							//Si no has superado el limite de tiempo en un avance de un minuto al convergir con costes
							int myBit2 = currentBitForDate(avanceDateRapida, funcionCosteTiempo);
							if (myBit2 != 1){
								convergenciaAbortada = true; //Paramos si no es in street
							}
							// When 60 s or less remain to the next step, the minute advance is
							// skipped and the loop moves second by second to land on the boundary.
							if (60 >= avanceEnSegundos){
								convergenciaAbortada = true; //Paramos si lo que queda hasta el siguiente escalon no supera 1 minuto
							}
							if (!convergenciaAbortada){
								//Avanzar a cada minuto
								currentTime += 60; //Minuto directos
								insideATicketSegments += 60;
								currentPointInTicketCost += 60;
								currentCost = giveMeCostForDeltaTime(insideATicketSegments , Costes);
								
								if (currentCost + currentTotalCost <= Costes.get(1).getCosteEuros()){
									negotiated = Costes.get(1).getCosteEuros() - currentTotalCost;
								} else {
									negotiated = currentCost;
								}
								// Clone before adding so that the Calendar avanceDate referred to,
								// which may be one taken from the input function, is not shifted.
								avanceDate = (Calendar) avanceDate.clone();
								avanceDate.add(Calendar.SECOND, 60);
							
								Linea lineaAInsertar = new Linea(negotiated + currentTotalCost, DateFormats.sdf.format(avanceDate.getTime()));
								lineasValidas.add(lineaAInsertar);
							
							} else {
								//2. Actualizar cada 1sec asumiendo el tipo constante para que convergan los costes, incluido el último tramo binario.
								Calendar avanceDatePeque = (Calendar) avanceDate.clone();
								avanceDatePeque.add(Calendar.SECOND, 1);
								//Chequeamos a ver si tenemos tiempo a actualizar
								if (currentTime + 1 > limiteTiempo){
									limiteTiempoAlcanzado = true;
									// Setting limiteTiempoAlcanzado before the break also stops
									// the outer for loop, because its condition checks the flag.
									break;
								}
								//Si no hemos superado el limite de tiempo con el actual avance pequeño, obtener el bit concreto del minto avanzado pequeño
								int myBit = currentBitForDate(avanceDatePeque, funcionCosteTiempo);
								/////////////////////////////////////////////////////////////////////////////////////////////
								// Avance de segundo a segundo para alcanzar el corte o alineación del tramo de 1min para  //
								// los casos en que se ha entrado plaza en momentos lejanos al segundo inicial temporal   //
								if (myBit !=1){
									// The outer loop goes on after the entries this loop has
									// already passed.
									i = indexOfFirstMilestoneForDate(avanceDate, new CopyOnWriteArrayList<Linea>(funcionCosteTiempo));
									break;
								}
								/////////////////////////////////////////////////////////////////////////////////////////////
								currentTime++;
								insideATicketSegments++;
								currentPointInTicketCost++;
								currentCost = giveMeCostForDeltaTime(insideATicketSegments, Costes);
								if (currentCost + currentTotalCost <= Costes.get(1).getCosteEuros()){
									negotiated = Costes.get(1).getCosteEuros() - currentTotalCost;
								} else {
									negotiated = currentCost;
								}
								avanceDate.add(Calendar.SECOND, 1);
								Linea lineaAInsertar = new Linea(negotiated + currentTotalCost, DateFormats.sdf.format(avanceDate.getTime()));
								lineasValidas.add(lineaAInsertar);
								
							}
						} 
					} //Fin while
				} //Fin procesamiento de cada tramo
			} //Fin IF tramo parking
		}
		return lineasValidas;
	}
	
	
	/** 
	 * <p> <b> current Bit For Date</b></p>
	 * <p> Returned type: int  </p> 
	 * <p> It's responsible of returning the bit of the first step instance whose date is not earlier than the date passed by param </p>
	 * <p> 	</p> 
	 * @param dateForCalculation: Calendar with the date instance to search for its associated bit into calculus binary function
	 * @param funcionCosteTiempo: list with the step intances of the calculus binary function
	 * @return an int with the current binary function correspoding bit
	 */
	private static int currentBitForDate(Calendar dateForCalculation, List<Linea> funcionCosteTiempo){
		int lastIndex = funcionCosteTiempo.size() - 1;
		for (int j = 0; j < funcionCosteTiempo.size(); j++){
			Linea lineaParkingInstante = funcionCosteTiempo.get(j);
			Calendar dateStepFunction = lineaParkingInstante.getFec();
			// This returns the bit of the first entry dated at or after the date. If no entry
			// qualifies, the last entry's bit is returned: the -1.0 end marker, cast to -1.
			if (dateStepFunction.compareTo(dateForCalculation)>=0){
				lastIndex = j;
				break;
			}
		}
		return (int) funcionCosteTiempo.get(lastIndex).getEst();
	}
		
	/** 
	 * <p> <b> Give me cost for delta time calculation</b></p>
	 * <p> Returned type: float  </p> 
	 * <p> It's responsible of returning the coste correspoding to delta time passed by param </p>
	 * <p> 	</p> 
	 * @param deltaTime: integer with the time in seconds since corresponding ticket starting
	 * @param costes: Arraylist of costes from database with the type coste corresponding to tramo where device is situated
	 * @return a float with the cost correspoding to the deltaTime param passed
	 */
	private static float giveMeCostForDeltaTime(int deltaTime, List<Coste>costes){
		float coste = 0;
		int iLegajada = 0;
		int CostesSize = costes.size();
		for (int i = 0; i<CostesSize; i++){
			Coste cosTarifa = costes.get(i);
			int currentSegundos = cosTarifa.getSegundos();
			if (deltaTime >= currentSegundos){
				iLegajada = i;
			} else {
				break;
			}
		}
		// When deltaTime reaches the last step there is no next step to interpolate with, and the
		// clamp below sets the cost.
		if (iLegajada < CostesSize - 1){
			Coste costeLegajada = costes.get(iLegajada);
			Coste costeSiguienteLegajada = costes.get(iLegajada + 1);
			float costeLegajadaEuros = costeLegajada.getCosteEuros();
			float costeLegajadaPlusOneEuros = costeSiguienteLegajada.getCosteEuros();
			int costeLegajadaSegundos = costeLegajada.getSegundos();
			int costeLegajadaPlusOneSegundos = costeSiguienteLegajada.getSegundos();
			
			// Linear interpolation between the two surrounding steps. For example, steps (1800 s,
			// 1.00) and (3600 s, 2.00) with deltaTime 2700 give 1.00 + (1.00/1800)*900 = 1.50. The
			// division is in float because the euro values are float.
			coste = costeLegajadaEuros + ((costeLegajadaPlusOneEuros - costeLegajadaEuros) / (costeLegajadaPlusOneSegundos - costeLegajadaSegundos))*(deltaTime - costeLegajadaSegundos);
		}
		int seg1 = costes.get(0).getSegundos();
		int seg2 = costes.get(CostesSize - 1).getSegundos(); 
		// Below the first step the first price applies, and at or beyond the last step the last
		// price applies. These checks override the interpolation above.
		if (deltaTime < seg1){
			coste = costes.get(0).getCosteEuros();
		}
		if (deltaTime >= seg2){
			coste = costes.get(CostesSize - 1).getCosteEuros();
		}
		return coste;
	}
	
	
	/** 
	 * <p> <b> Give me the Tipo Coste for Tramo with Id </b></p>
	 * <p> Returned type: TipoCoste  </p> 
	 * <p> It's responsible of getting a tipo coste object with a tramo Id  using the current tramo configuration and the current date</p>
	 * <p> 	</p> 
	 * @param tramoId: integer with the tramo id where the connected device or local user is situated for pay
	 * @param horaC: Calendar with the date for calculus
	 * @return a TipoCoste corresponding to that tramo at passed date
	 */
	private static TipoCoste giveMeTipoCosteForTramoWithId(int tramoId, Calendar horaC){
	
		TipoCoste retorno = null;
		CopyOnWriteArrayList<GestionCoste> gestCostesTramo = null;
		
		gestCostesTramo = giveMeGestionCostesForTramoWithId(tramoId, DordaTixActivity.databaseHandler.getGestionesCoste());
		// Logging only runs while debugging is true, and debugging is initialised to false.
		if (debugging){
			for (GestionCoste gestionCoste : gestCostesTramo) {
				Log.d("Gestiones coste", gestionCoste.toJSONObject().toString(0));
			}
		}
		CopyOnWriteArrayList<Vigencia> vigenciasFiltradas = giveMeVigenciasForDate((Calendar)horaC.clone(), DordaTixActivity.databaseHandler.getVigencias());
		if (debugging){
			for (Vigencia vigencia : vigenciasFiltradas) {
				Log.d("Vigencias", vigencia.toJSONObject().toString(0));
			}
		}
		
		// crossVigencias returns null when no gestión matches. crossTiposCoste then dereferences
		// it, so the exception propagates to the caller.
		GestionCoste gestionCoste = crossVigencias(vigenciasFiltradas, gestCostesTramo, (Calendar) horaC.clone());
		if (debugging){
			Log.d("Gestion coste cruzada", gestionCoste.toJSONObject().toString(0));
		}
		CopyOnWriteArrayList<TipoCoste> tiposCoste = DordaTixActivity.databaseHandler.getTiposCoste();
		retorno = crossTiposCoste(tiposCoste, gestionCoste);
		if (debugging){
			Log.d("Tipo coste", retorno.toJSONObject().toString(0));
		}
		return retorno;
	}
	
	/** 
	 * <p> <b> Give me tipo coste for tramo Id and for a date</b></p>
	 * <p> Returned type: int  </p> 
	 * <p> It's responsible of checking if current tramo has configured a gestion, tipo coste, etc.</p>
	 * <p> 	</p> 
	 * @param tramoId: integer with the tramo id where the connected device or local user is situated for pay
	 * @param hora: Calendar with the date for calculus
	 * @return an integer with the tipo coste corresponding to that tramo at passed date
	 */
	
	public static int giveMeTipoTramoForTramoIdAndDate(int tramoId, Calendar hora) {

		int tipo = 0;
		CopyOnWriteArrayList<GestionCoste> gestCostesTramo = null;
		gestCostesTramo = giveMeGestionCostesForTramoWithId(tramoId, DordaTixActivity.databaseHandler.getGestionesCoste());
		
		int contadorRepeticiones = 0;
		do { //Buscar una hora a partir de la actual que tendrá en tiempo futuro un tipo de Costes determinado, si la gestión actual no tiene establecida una vigencia ahora mismo.
			CopyOnWriteArrayList<Vigencia> vigenciasFiltradas = giveMeVigenciasForDate(hora, DordaTixActivity.databaseHandler.getVigencias());
			GestionCoste gestionCoste = crossVigencias(vigenciasFiltradas, gestCostesTramo, hora);
			if (gestionCoste != null) {
				tipo = gestionCoste.getTipo();
			}
			// The caller's Calendar is advanced in place, one hour per attempt, including the
			// attempt that finds a tipo.
			hora.add(Calendar.HOUR_OF_DAY, 1);
			contadorRepeticiones += 1;
		}
		while (tipo == 0 && contadorRepeticiones <= 72); //Repetir como máximo 73 veces, avanzando una hora cada vez
		return tipo;
	}
	
	/** 
	 * <p> <b> Are costes applied now for hour </b></p>
	 * <p> Returned type: boolean  </p> 
	 * <p> It's responsible of checking whether the hour falls inside a vigencia of a gestion coste active today for the tramo</p>
	 * <p> 	</p> 
	 * @param tramoId: integer representing the tramo Id where the parking is placed
	 * @param hora: a Calendar instance to check the temporal coincidences in database for current configuration regarding the parking parame id
	 * @return a boolean indicating if the hour has a parking payment associated
	 */
	
	public static boolean meEstaCostandoAhora(int tramoId, Calendar hora){
	
		boolean retorno = false;
		
		// Calendar counts Sunday as 1. This maps Monday to 1 and Sunday to 7, the numbering
		// contieneDiaSemana is called with.
		int numDia = hora.get(Calendar.DAY_OF_WEEK) -1;
		if (numDia==0) {
			numDia = 7;
		}
		
		CopyOnWriteArrayList<GestionCoste> gestCostesTramo = DordaTixActivity.databaseHandler.getGestionesCoste();
		for (GestionCoste gestionCoste : gestCostesTramo) {
			if (gestionCoste.getTramoId()==tramoId) { //Si la gestión de Costes pertenece al tramo buscado
				if(gestionCoste.contieneDiaSemana(numDia)) { //Si la gestión de Costes está activa hoy
					//buscamos la vigencia correspondiente para ver si estamos dentro de su franja horaria
					CopyOnWriteArrayList<Vigencia> Vigencias = DordaTixActivity.databaseHandler.getVigencias();
					for (Vigencia vigencia : Vigencias) {
						if (gestionCoste.getVigenciaId() == vigencia.getId()){ //Hemos encontrado la vigencia que nos corresponde
							//Estamos en una vigencia correcta comprobamos el horario.
							int horas = hora.get(Calendar.HOUR_OF_DAY); //Horas desde medianoche
							int minutos = hora.get(Calendar.MINUTE); //Minutos
							int segundos = hora.get(Calendar.SECOND); //Segundos
							int tiempoDesdeElInicioDelDiaSegundosActual = segundos+60*minutos+3600*horas;
							
							Calendar horaI = Calendar.getInstance();
							horaI.setTime(getDate(vigencia.getHoraInicio(), DateFormats.hhmmss));
							int horasI = horaI.get(Calendar.HOUR_OF_DAY);
							int minutosI = horaI.get(Calendar.MINUTE);
							int segundosI = horaI.get(Calendar.SECOND);
							int tiempoDesdeElInicioDelDiaSegundosInicioGestion = segundosI+60*minutosI+3600*horasI;
							
							Calendar horaFin = Calendar.getInstance();
							horaFin.setTime(getDate(vigencia.getHoraFin(), DateFormats.hhmmss));
							int horasFin = horaFin.get(Calendar.HOUR_OF_DAY);
							int minutosFin = horaFin.get(Calendar.MINUTE);
							int segundosFin = horaFin.get(Calendar.SECOND);
							int tiempoDesdeElInicioDelDiaSegundosFinGestion = segundosFin+60*minutosFin+3600*horasFin;
							
							// Both bounds are inclusive. A vigencia whose start is later than its
							// end, spanning midnight, never matches here.
							if (tiempoDesdeElInicioDelDiaSegundosInicioGestion <= tiempoDesdeElInicioDelDiaSegundosActual){
								if (tiempoDesdeElInicioDelDiaSegundosFinGestion >= tiempoDesdeElInicioDelDiaSegundosActual){
									retorno = true;
									return retorno;
								}
							}
						}
					}
				}
			}
		}
		return retorno;
	}
	
	public static boolean meEstaCostandoAhora2(int tramoId, Calendar hora) {
		
		boolean retorno = false;
		try {
			TipoCoste tipoCoste = giveMeTipoCosteForTramoWithId(tramoId, hora);
			if (tipoCoste!=null){
				retorno = true;
			}
		 }
		catch (Exception e){}
		
		return retorno;
	}
	
	 
	 /** 
	 * <p> <b> Index of first Milestone For Date calculation</b></p>
	 * <p> Returned type: int  </p> 
	 * <p> It's responsible of returning the costStep function who has immediate earlier date than the parameter date param</p>
	 * <p> 	</p> 
	 * @param inicio: Calendar instance to check for temporal coincidence in the passed calculus binaryfunction parameter
	 * @param funcionCosteTiempo: list with the step instances of the calculus binary function
	 * @return an integer index corresponding to the milestone index that begin a solution in the given costeStepFunction
	 */
	public static int indexOfFirstMilestoneForDate(Calendar inicio, CopyOnWriteArrayList<Linea> funcionCosteTiempo){
		
		int r = 0;
		for (int j = 0; j < funcionCosteTiempo.size(); j++){
			Linea cosTarifa = funcionCosteTiempo.get(j);
			Calendar instanteIni = cosTarifa.getFec();
			// Returns the last index whose date is not after inicio. It returns 0 when inicio
			// precedes every entry or the list is empty.
			if (inicio.compareTo(instanteIni)<0){
				break;
			}
			else {
				r = j;
			}
		}
		return r;
	}
	 
	 /** 
	 * <p> <b> Get the step time of a pair of milestones to determine where is the surcharge point inside a calculus binary-function </b></p>
	 * <p> Returned type: int </p> 
	 * <p> It's responsible of calculate and return the delta step time of two consecutive costes</p>
	 * <p> 	</p> 
	 * @param index: an integer indicating the starting milestone where the deltatime will be calculated
	 * @param costes: Arraylist of costes from database with the type coste corresponding to tramo where device is situated
	 * @return an integer with the time between two consecutive milestones
	 */
	public static int giveMeDeltaStepTimeForBinaryFunctionAtIndex(int index, CopyOnWriteArrayList<Coste> costes){
		// Needs index + 1 < costes.size(). For example, steps at 1800 s and 3600 s give 1800.
		Coste costeIndex = costes.get(index);
		Coste costeIndexPlusOne = costes.get(index + 1);
		int deltaTimeSegs = costeIndexPlusOne.getSegundos() - costeIndex.getSegundos();
		
		return deltaTimeSegs;
	}
	 
	 /** 
	 * <p> <b> Calculate end date time when provided with parking start date and a cost value </b></p>
	 * <p> Returned type: Calendar </p> 
	 * <p> It's responsible of interpolating the end date and time reached with the given saldo in the coste function</p>
	 * <p> 	</p> 
	 * @param saldo: a float with the current cost for parking
	 * @param inicio: a calendar with the start date and time for calculus
	 * @param cosTarLineas: Arraylist of lineas of the current established coste function
	 * @return a calendar instance with the end date and time
	 */

	public static Calendar giveMeEndDateForSaldo (float saldo, Calendar inicio, CopyOnWriteArrayList<Linea> cosTarLineas){
		Calendar devuelto = (Calendar) inicio.clone();
		int i = 0;
		int indiceInferior = 0;
		long[] tiemposEnMilis = new long[2];
		long dt = 0;
		// Expects costs in ascending order. indiceInferior is the last line whose cost does not
		// exceed saldo.
		for (i = 0; i < cosTarLineas.size(); i++){
			Linea cosTarifa = cosTarLineas.get(i);
			float saldoTarifa = cosTarifa.getEst();
			if (saldo >= saldoTarifa)	{					
				indiceInferior = i;
			}
			else {
				break;
			}
		}
		if (indiceInferior < cosTarLineas.size() - 1){
			Linea legajada = cosTarLineas.get(indiceInferior);
			Linea siguiente = cosTarLineas.get(indiceInferior + 1);
			tiemposEnMilis[0] = siguiente.getFec().getTimeInMillis();
			tiemposEnMilis[1] = legajada.getFec().getTimeInMillis(); 
			long dsEnMilis = tiemposEnMilis[0] - tiemposEnMilis[1]; 
			double ds = siguiente.getEst() - legajada.getEst();
			// The time difference is in milliseconds, so dsoverds is milliseconds per unit of
			// cost. For example, lines at 10:00 with 1.00 and 10:30 with 2.00 and a saldo of 1.50
			// give 1,800,000 ms / 1.00 * 0.50 = 10:15.
			double dsoverds = dsEnMilis / ds;
			dt = (long) (tiemposEnMilis[1] + (saldo - legajada.getEst()) * dsoverds);
		}
		devuelto.setTimeInMillis(dt);
		
		Linea cosTarifaPrimera = cosTarLineas.get(0);
		Linea cosTarifaUltima = cosTarLineas.get(cosTarLineas.size() - 1);
		// These clamps replace the interpolated time. Below the first cost the first date is
		// returned, and at or above the last cost the last date is returned, which also covers dt
		// left at 0.
		if (saldo < cosTarifaPrimera.getEst()){
			devuelto = cosTarifaPrimera.getFec();
		}
		else if (saldo >= cosTarifaUltima.getEst()){
			devuelto = cosTarifaUltima.getFec();
		}
		return devuelto;
	}

	
	/** 
	 * <p> <b> Give me cost for end date within a device costeStepFunction</b></p>
	 * <p> Returned type: float  </p> 
	 * <p> It's responsible of getting the corresponding value (cost) according to a given coste step function and provided with an end date</p>
	 * <p> 	</p> 
	 * @param end: Calendar instance with the end date and time to calculate the corresponding cost
	 * @param costes: an Arraylist of costes from the flow device
	 * @return a float with the resulting cost for the parking
	 */

	public static float giveMeCostForEndDate(Calendar end, CopyOnWriteArrayList<Linea> costes) throws IOException{
		float indicatedCostResult = 0.0f;
		try{
			Calendar end_c = (Calendar)end.clone(); 
			int lastIndex = 0;
			for (int j = 0; j < costes.size() ; j++){
				Linea stepRun = costes.get(j);
				Calendar milestoneDate = stepRun.getFec();
				int comparation = end_c.compareTo(milestoneDate);
				if (comparation<0){
					break;
				} else {
					lastIndex = j;
				}
			}
			// When end is at or after the last entry, the last entry's value is returned directly.
			if (lastIndex ==(costes.size() - 1)){
				Linea ultima = costes.get(lastIndex);
				return ultima.getEst(); 
			}
			Linea sPrimero = costes.get(0);
			Linea sUltimo = costes.get(costes.size() - 1);
			Linea step1 = costes.get(lastIndex);
			Linea step2 = costes.get(lastIndex + 1);
			
			if (end_c.compareTo(sPrimero.getFec())<0){
				indicatedCostResult = sPrimero.getEst();
			}
			else if (end_c.compareTo(sUltimo.getFec())>=0){
				if (sUltimo.getEst() == -1.0f){
					Linea ultima = costes.get(costes.size() - 2);
					indicatedCostResult = ultima.getEst();
				}
				else {
					indicatedCostResult = sUltimo.getEst();
				}
			}
			else {
				long[] tiemposEnSegundos = new long[2];
				 
				long temp = step1.getFec().getTimeInMillis();
				tiemposEnSegundos[0] = temp/1000;
				 
				temp = step2.getFec().getTimeInMillis();
				tiemposEnSegundos[1] = temp/1000;
				 
				float est1 = step1.getEst();
				float est2 = step2.getEst();
				 
				float difEst = est2 - est1;
				 
				// Rate in cost per second, because both dates are cut to whole seconds. For
				// example, 1.00 at 10:00:00 and 2.00 at 10:30:00 give 1/1800 per second, so
				// 10:15:00 yields 1.50.
				float rate = difEst / (tiemposEnSegundos[1] - tiemposEnSegundos[0]);
				temp = end.getTimeInMillis();
				 
				//Avance de la coste Step en función del timestamp
				temp = temp/1000;
				temp = temp - tiemposEnSegundos[0];
				float ratemult = rate*temp;
				indicatedCostResult = est1 + ratemult;
			}
		}
		catch (Exception ex){
			throw new RuntimeException("Error calculando coste para fecha fin", ex);
		}
		return indicatedCostResult;
	}

	/** 
	 * <p> <b> Ignores the passed list and uses the coste function currently held by the socket handler</b></p>
	 * <p> </p> 
	 */
	public static float giveMeCostForEndDate(Calendar end, ArrayList<Linea> costes) throws IOException{
		return giveMeCostForEndDate(end, DordaTixActivity.socketHandler.funcionCosteTiempo);
	}
	
	/** 
	 * <p> <b> Auxiliar method to get vigency objects that contain a hour passed by param </b></p>
	 * <p> Returned type: CopyOnWriteArrayList<Vigencia>  </p> 
	 * <p> It's responsible of getting the vigency objects with a hour included inside the vigency interval</p>
	 * <p> 	</p> 
	 * @param c: calendar instance with the date to check
	 * @param Vigencias: arraylist containing the configured vigencies
	 * @return an arraylist of Vigencia objects containing the hour passed
	 */
	private static CopyOnWriteArrayList<Vigencia> giveMeVigenciasForDate(Calendar c,CopyOnWriteArrayList<Vigencia> Vigencias){
		
		CopyOnWriteArrayList<Vigencia> vigenciasValidas = new CopyOnWriteArrayList<Vigencia>();
		
		for (Vigencia vigencia : Vigencias) {
			String horaDeInicio = vigencia.getHoraInicio();
			String horaDeFin  = vigencia.getHoraFin();
			// Expects hours in HH:mm:ss at fixed positions. For example, "08:30:05" gives 30605 s.
			// Other layouts make substring or parseInt throw.
			int horasHoraInicio = Integer.parseInt(horaDeInicio.substring(0,2));
			int minutosHoraInicio = Integer.parseInt(horaDeInicio.substring(3,5));
			int segundosHoraInicio = Integer.parseInt(horaDeInicio.substring(6,8));
			int tiempoDesdeLaMedianocheSegundos = segundosHoraInicio+minutosHoraInicio*60+horasHoraInicio*3600;
			
			int horasHoraFin = Integer.parseInt(horaDeFin.substring(0,2));
			int minutosHoraFin = Integer.parseInt(horaDeFin.substring(3,5));
			int segundosHoraFin = Integer.parseInt(horaDeFin.substring(6,8));
			int tiempoDesdeLaMedianocheSegundosFin = segundosHoraFin+minutosHoraFin*60+horasHoraFin*3600;
			
			int horasC = c.get(Calendar.HOUR_OF_DAY);
			int minutosC = c.get(Calendar.MINUTE);
			int segundosC = c.get(Calendar.SECOND);
			int tiempoDesdeLaMedianocheSegundosC = segundosC+minutosC*60+horasC*3600;
			
			// Both ends are inclusive, and the date part of c is ignored. Only the time of day is
			// compared.
			if (tiempoDesdeLaMedianocheSegundos<=tiempoDesdeLaMedianocheSegundosC){
				if (tiempoDesdeLaMedianocheSegundosC <= tiempoDesdeLaMedianocheSegundosFin){
					vigenciasValidas.add(vigencia);
				}
			}
		}
		return vigenciasValidas;
	}
	
	/** 
	 * <p> <b> Auxiliar method to get form current configuration associated with a tramo id </b></p>
	 * <p> Returned type: CopyOnWriteArrayList<GestionCoste>  </p> 
	 * <p>It's responsible of Extracting the arraylist of GestionCoste objects that are matching with a tramo Id </p>
	 * <p> 	</p> 
	 * @param id: integer containing the tramo id where the connected device is situated
	 * @param gestionesCoste: arraylist of configured gestionesCoste
	 * @return a CopyOnWriteArrayList of GestionCoste objects 
	 */
	public static CopyOnWriteArrayList<GestionCoste> giveMeGestionCostesForTramoWithId(int id, CopyOnWriteArrayList<GestionCoste> gestionesCoste){
		CopyOnWriteArrayList<GestionCoste> gestCostesTramo = new CopyOnWriteArrayList<GestionCoste>();
		
		// Keeps the order of the configured list. An unknown id yields an empty list.
		for (GestionCoste gestioncoste : gestionesCoste) {
			if (gestioncoste.getTramoId() == id){
				gestCostesTramo.add(gestioncoste);
			}
		}
		return gestCostesTramo;
	}
	
	/** 
	 * <p> <b> Auxiliar method to cross the vigency filtered using current date or hour with a corresponding GestionCoste</b></p>
	 * <p> Returned type: GestionCoste  </p> 
	 * <p> It's responsible of intersecting the vigency object instances existing using the current calendar instance </p>
	 * <p> 	</p> 
	 * @param Vigencias: arraylist of vigency objects to check with ArrayList of GestionCoste instances to find the one wich meet the conditions
	 * @param gestionesCoste: current existing GestionCoste instances to check for matching vigencies
	 * @param currentCalendar: a calendar instance containing the current date and time for using to cross these information to find a gestion coste
	 * @return a GestionCoste object found in cross operation, or null if none matches
	 */
	
	 private static GestionCoste crossVigencias(CopyOnWriteArrayList<Vigencia> Vigencias, CopyOnWriteArrayList<GestionCoste> gestionesCoste, Calendar currentCalendar){
			int aux = currentCalendar.get(Calendar.DAY_OF_WEEK);
			int currentDay;
			// Converts Calendar's DAY_OF_WEEK (Sunday = 1) to Monday = 1 through Sunday = 7. For
			// example, Sunday gives 7 and Wednesday gives 3.
			switch(aux)
			{
				case 1:
					currentDay = 7;
					break;
				case 2:
					currentDay = 1;
					break;
				case 3:
					currentDay = 2;
					break;
				case 4:
					currentDay = 3;
					break;
				case 5:
					currentDay = 4;
					break;
				case 6:
					currentDay = 5;
					break;
				case 7:
					currentDay = 6;
					break;
				default:
					currentDay = 1;
					break;
			}
			// Vigencias are scanned in list order and the first matching gestión active today
			// wins. The result is null when none matches.
			for (Vigencia vigencia : Vigencias){
				for (GestionCoste gestioncoste : gestionesCoste) {
					if (vigencia.getId() == gestioncoste.getVigenciaId()){
						if (gestioncoste.contieneDiaSemana(currentDay)){
							return gestioncoste;
						}
					}
				}
			}
			return null;
		}
		
		/** 
		 * <p> <b> Auxiliar method to find the TipoCoste of a GestionCoste</b></p>
		 * <p> Returned type: TipoCoste  </p> 
		 * <p> It's responsible of finding a TipoCoste instance and returning, using the provided by param GestionCoste instance</p>
		 * <p> 	</p> 
		 * @param tiposCoste: a arraylist of TipoCoste to check transversally with a GestionCoste object
		 * @param gestionCoste: a gestionType configured to check with any corresponding TipoCoste
		 * @return a TipoCoste instance mapped in database for current gestionCoste
		 */
		 
		public static TipoCoste crossTiposCoste(CopyOnWriteArrayList<TipoCoste> tiposCoste, GestionCoste gestionCoste){
			TipoCoste retorno = null;
			// Returns the first TipoCoste whose id equals the gestión's tipo, or null when none
			// does.
			for (TipoCoste tipoCoste : tiposCoste){
				if (tipoCoste.getId() == gestionCoste.getTipo()){
					retorno = tipoCoste;
					return retorno;
				}
			}
			return retorno;
		}
	
	public static void log(String s){
		if (debugging) Log.d("CrossOperations",s);
	}
	
	/** 
	 * <p> <b> Get a date object from a string with given date format </b></p>
	 * <p> Returned type: Date  </p> 
	 * <p> It's responsible of instanciate a date and return it if well formatted</p>
	 * <p> 	</p> 
	 * @param dateString: string with the date to parse
	 * @param dateFormat: format used to parse the string
	 * @return the parsed date
	 */
	private static Date getDate(String dateString, SimpleDateFormat dateFormat){
		
		Date retorno = null;
		
		try {
			retorno = dateFormat.parse(dateString);
		} catch (ParseException e) {
			// A parse failure becomes an unchecked exception carrying the offending string.
			throw new RuntimeException("Malformed date "+dateString, e);
		}
		return retorno;
	}

}
