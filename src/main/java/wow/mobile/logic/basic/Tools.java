package wow.mobile.logic.basic;

import java.lang.reflect.Array;
import java.util.Vector;

/**
 * Allgemeine Hilfsfunktionen.
 */
public class Tools {
    /**
     * Liefert die Elemente des Vektors als Array des angegebenen Typs.
     */
    public static Object[] vectorToArray( Class type, Vector vector ) {
        return vector.toArray( (Object[])Array.newInstance( type, vector.size() ) );
    }
}
