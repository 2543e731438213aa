package wow.hardware.dtb;

/**
 * Basis-Interface für alle Implementierungen von Channelinformationen. Definiert Funktionen für den Schnellzugriff
 * nach dem vorhandensein von notwendigen Informationen.
 *
 */
public interface DTBChannelInfo
{
   /**
    * Ermittelt die ID des Channels.
    *
    * @return Die Channel ID.
    */
   public byte getID();

   /**
    * Ermittelt den Textinformationen zum Channel.
    *
    * @return Der Channeltext.
    */
   public String getText();

}
