package wow.basic;

/**
 * Basis-Schnittstelle fuer Interaktionen mit dem Benutzer (z.B. Dialoge).
 */
public interface InteractionInterface
{
}
