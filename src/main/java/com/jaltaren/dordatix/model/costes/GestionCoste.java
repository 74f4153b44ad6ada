/*
 * Links a tramo, a vigencia and a cost type to the days of the week on which that link applies.
 * The days arrive as one integer whose decimal digits 1 to 7 each switch on one day (1 for Monday
 * up to 7 for Sunday). The constructor turns that integer into seven booleans, contieneDiaSemana
 * answers for a single day, and toJSONObject rebuilds the integer. createFromJSONArray keeps the
 * array's order.
 */
package com.jaltaren.dordatix.model.costes;

import com.jaltaren.dordatix.model.BlueModel;
import com.socket.json.CustomJSONArray;
import com.socket.json.CustomJSONObject;

import java.util.concurrent.CopyOnWriteArrayList;

public class GestionCoste extends BlueModel {

    private final boolean lunes;
    private final boolean martes;
    private final boolean miercoles;
    private final boolean jueves;
    private final boolean viernes;
    private final boolean sabado;
    private final boolean domingo;
    private final int id;
    private final int tipo;
    private final int vigencia;
    private final int tramo;

    private GestionCoste(final int id, final int tipo, final int vigencia, final int tramo, final String diasSemana) {
        this.id = id;
        this.tipo = tipo;
        this.vigencia = vigencia;
        this.tramo = tramo;
        // Each day is set when its digit appears anywhere in the text, so "135" sets Monday,
        // Wednesday and Friday. Order and repeats do not matter, and the digits 0, 8 and 9 are
        // ignored.
        this.lunes = diasSemana.contains("1");
        this.martes = diasSemana.contains("2");
        this.miercoles = diasSemana.contains("3");
        this.jueves = diasSemana.contains("4");
        this.viernes = diasSemana.contains("5");
        this.sabado = diasSemana.contains("6");
        this.domingo = diasSemana.contains("7");
    }

    public static GestionCoste create(final CustomJSONObject object) {
        // The integer is turned into its decimal text so the constructor can test for individual
        // digits.
        final String diasSemana = String.valueOf(object.getInt("dias_semana"));
        final int tipo = object.getInt("tipo");
        final int id = object.getInt("id");
        final int vigencia = object.getInt("vigencia");
        final int tramo = object.getInt("tramo");
        return new GestionCoste(id, tipo, vigencia, tramo, diasSemana);
    }

    public static CopyOnWriteArrayList<GestionCoste> createFromJSONArray(final CustomJSONArray array) {
        final CopyOnWriteArrayList<GestionCoste> gestionesCoste = new CopyOnWriteArrayList<GestionCoste>();
        for (int i = 0; i < array.length(); i++) {
            final GestionCoste gc = GestionCoste.create(array.getCustomJSONObject(i));
            gestionesCoste.add(gc);
        }
        return gestionesCoste;
    }

    /**
     * @param diaSemana {lunes=1...domingo=7}
     * @return si el día indicado está incluido
     */
    public boolean contieneDiaSemana(final int diaSemana) {
        boolean contiene = false;
        // Any value outside 1 to 7 returns false.
        if (diaSemana >= 1 && diaSemana <= 7)
            switch (diaSemana) { // Día de la semana
                case 1:
                    contiene = lunes;
                    break;
                case 2:
                    contiene = martes;
                    break;
                case 3:
                    contiene = miercoles;
                    break;
                case 4:
                    contiene = jueves;
                    break;
                case 5:
                    contiene = viernes;
                    break;
                case 6:
                    contiene = sabado;
                    break;
                case 7:
                    contiene = domingo;
                    break;
            }
        return contiene;
    }

    public int getId() {
        return id;
    }

    public int getVigenciaId() {
        return vigencia;
    }

    public int getTramoId() {
        return tramo;
    }

    public int getTipo() {
        return tipo;
    }

    @Override
    public CustomJSONObject toJSONObject() {
        final CustomJSONObject obj = new CustomJSONObject();
        obj.put("vigencia", vigencia);
        obj.put("tramo", tramo);
        obj.put("tipo", tipo);
        obj.put("id", id);
        // Appends one digit per active day in ascending order, so Monday, Wednesday and Sunday
        // give 0→1→13→137. An input of 31 is therefore written back as 13, no days gives 0, and
        // all seven give 1234567, which fits in an int.
        int diasSemana = 0;
        if (lunes) {
            diasSemana = (diasSemana * 10) + 1;
        }
        if (martes) {
            diasSemana = (diasSemana * 10) + 2;
        }
        if (miercoles) {
            diasSemana = (diasSemana * 10) + 3;
        }
        if (jueves) {
            diasSemana = (diasSemana * 10) + 4;
        }
        if (viernes) {
            diasSemana = (diasSemana * 10) + 5;
        }
        if (sabado) {
            diasSemana = (diasSemana * 10) + 6;
        }
        if (domingo) {
            diasSemana = (diasSemana * 10) + 7;
        }
        obj.put("dias_semana", diasSemana);
        return obj;
    }

}
