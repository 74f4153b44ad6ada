/*
 * Maps each request outcome to a fixed integer status code and back again. Code 0 marks an
 * undetermined exception and code 1 a correct request. Codes with the 0xC prefix mark request or
 * business failures, and codes with the 0xE prefix mark internal exceptions. fromCode scans the
 * constants in declaration order and falls back to EXCEPCION_INDETERMINADA when no code matches.
 */
package com.jaltaren.dordatix.error;

public enum RequestStatus {
	EXCEPCION_INDETERMINADA(0),

	PETICION_CORRECTA(1),

	/**
	 * These are hexadecimal literals, so 0xC0009 is followed directly by 0xC0010 and the values
	 * 0xC000A to 0xC000F are unassigned; fromCode(0xC000A) returns EXCEPCION_INDETERMINADA.
	 */
	USUARIO_NO_ACTIVO(0xC0001),
	
	USUARIO_BLOQUEADO(0xC0002),
	
	LOGIN_INCORRECTO(0xC0003),
	
	VIGILANTE_NO_ACTIVO(0xC0004),
	
	USER_O_PASS_INCORRECTO(0xC0005),
	
	DISPOSITIVO_INCORRECTO(0xC0006),
	
	ESTACIONAMIENTO_YA_ACTIVO(0xC0007),
	
	VEHICULO_INCORRECTO(0xC0008),
	
	HORA_FIN_INCORRECTA(0xC0009),
	
	ESTACIONAMIENTO_YA_DETENIDO(0xC0010),
	
	ESTACIONAMIENTO_INCORRECTO(0xC0011),
	
	LIMITE_DE_TIEMPO_ZONA_SUPERADO(0xC0012),
	
	TIPO_ZONA_NO_COINCIDE(0xC0013),
	
	VEHICULO_NO_HA_DADO_START(0xC0014),
	
	ESTACIONAMIENTO_PASADO_DE_HORA(0xC0015),
	
	VEHICULO_NO_ACTIVO(0xC0016),
	
	TICKET_CADUCADO(0xC0017),
	
	ERROR_AL_ELIMINAR_ESTACIONAMIENTO(0xC0018),
	
	TICKET_NO_VALIDADO(0xC0019),
	
	NOTIFICACION_INCORRECTA(0xC0020),
	
	ERROR_AL_ENVIAR_SOLICITUD(0xC0021),
	
	NO_SE_ENCONTRARON_ESTACIONAMIENTOS(0xC0022),
	
	PROBLEMA_AL_DENUNCIAR(0xC0023),
	
	ERROR_AL_OBTENER_ESTACIONAMIENTO(0xC0024),
	
	ESTACIONAMIENTO_YA_DENUNCIADO(0xC0025),
	
	DENUNCIA_NO_ANULABLE(0xC0026),
	
	PROBLEMA_AL_ANULAR_DENUNCIA(0xC0027),
	
	SALDO_INSUFICIENTE_PARA_ANULAR(0xC0028),
	
	VEHICULO_BLOQUEADO(0xC0029),
	
	VERSION_ILEGAL(0xC0030),
	
	ACCESO_USUARIOS_DESHABILITADO(0xC0031),

	USUARIO_NO_LOGUEADO(0xC0032),

	PARAMETROS_INCORRECTOS(0xC0033),

	PETICIONES_DEMASIADO_SEGUIDAS(0xC0034),
	
	TRAMO_DESACTIVADO(0xC0035),

	EXCEPCION_INTERNA_1(0xE0001),
	
	EXCEPCION_INTERNA_2(0xE0002),
	
	EXCEPCION_INTERNA_3(0xE0003),
	
	EXCEPCION_INTERNA_4(0xE0004),
	
	EXCEPCION_INTERNA_5(0xE0005),
	
	EXCEPCION_INTERNA_6(0xE0006),
	
	EXCEPCION_INTERNA_7(0xE0007),
	
	EXCEPCION_INTERNA_8(0xE0008),
	
	EXCEPCION_INTERNA_9(0xE0009),
	
	EXCEPCION_INTERNA_10(0xE0010),

	EXCEPCION_INTERNA_11(0xE0011),
	
	EXCEPCION_INTERNA_12(0xE0012),

	EXCEPCION_INTERNA_13(0xE0013),

	EXCEPCION_INTERNA_14(0xE0014),
	
	EXCEPCION_INTERNA_15(0xE0015),

	EXCEPCION_INTERNA_16(0xE0016),

	EXCEPCION_INTERNA_17(0xE0017),
	
	EXCEPCION_INTERNA_18(0xE0018);
	
	
	/**
	 * Each constant sets its code once, in the constructor. If two constants shared a code,
	 * fromCode would return the one declared first.
	 */
	private final int code;
	
	public int getCode() {
		return code;
	}
	
	
	private RequestStatus(int statusCode){
		this.code = statusCode;
	}
	
	
	/**
	 * Recupera el ESTADO al que corresponde el código de estado pasado como parámetro.
	 * 
	 * @param statusCode Código de estado al que se quiere recuperar el estado.
	 * 
	 * @return Estado (RequestStatus) correspondiente al código especificado. Si no existe el código, devuelve EXCEPCION_INDETERMINADA.
	 */
	public static RequestStatus fromCode(int statusCode){
		// values() builds a new array on each call, so every lookup is a linear pass over all
		// constants.
		for (RequestStatus req : values()) {
			// An unknown code and a real code of 0 both end in EXCEPCION_INDETERMINADA, so callers
			// cannot tell the two cases apart.
			if (req.code == statusCode) {
				return req;
			}
		}
		//Si no se encuentra: EXCEPCION INDETERMINADA
		return EXCEPCION_INDETERMINADA;
	}
	

}
